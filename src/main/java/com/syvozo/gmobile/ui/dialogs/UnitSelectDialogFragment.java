/*
 * Copies the current session's units out of their SparseArray into a list sorted by name and shows
 * those names. The unit at the tapped index goes to a listener set through setListener. Sorting
 * works on the separate list, so the session's own unit order is not touched.
 */
package com.syvozo.gmobile.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.SparseArray;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * UnitSelectDialogFragment class implements a dialog with an alphabetically sorted list of units to pick from
 */

public class UnitSelectDialogFragment extends AppCompatDialogFragment {
    OnUnitSelectedListener listener;

    public interface OnUnitSelectedListener {
        void onUnitSelected(Unit unit);
    }

    public void setListener(OnUnitSelectedListener aListener) {
        listener = aListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SparseArray<Unit> units = Session.getCurrentSession().units;
        final List<Unit> unitList = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            unitList.add(units.valueAt(i));
        }
        // String.compareTo is case-sensitive, so uppercase letters sort before lowercase: "Zeta"
        // comes before "alpha".
        Collections.sort(unitList, new Comparator<Unit>() {
            public int compare(Unit unit0, Unit unit1) {
                return unit0.getName().compareTo(unit1.getName());
            }
        });
        // units.size() equals unitList.size() here, because each unit was added exactly once.
        final String[] resultList = new String[units.size()];
        for (int i = 0; i < unitList.size(); i++) {
            resultList[i] = unitList.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_unit)
                .setItems(resultList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which indexes the sorted list, the same order used to fill
                            // resultList.
                            Unit unit = unitList.get(which);
                            listener.onUnitSelected(unit);
                        }
                    }
                });
        return builder.create();
    }
}
