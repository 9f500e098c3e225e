/*
 * Reads the current session's report templates, shows their names in a list, and hands the tapped
 * template to a listener set through setListener. When the session has no resources or no
 * templates, it shows a dialog with only a title and an OK button.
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
import com.syvozo.gmobile.wialon.resources.ReportTemplate;

/**
 * ReportTemplateSelectDialogFragment class implements a dialog with a list of report templates available to select
 */

public class ReportTemplateSelectDialogFragment extends AppCompatDialogFragment {
    OnReportTemplateSelectedListener listener;

    public interface OnReportTemplateSelectedListener {
        void onReportTemplateSelected(ReportTemplate reportTemplate);
    }

    public void setListener(OnReportTemplateSelectedListener aListener) {
        listener = aListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] resultList;
        final SparseArray<ReportTemplate> reportTemplates;

        // resources is null-checked first, so getReportTemplates is never called on a null
        // reference.
        if (Session.getCurrentSession().resources == null || Session.getCurrentSession().resources.getReportTemplates().size() == 0) {
            AlertDialog.Builder nbuilder = new AlertDialog.Builder(getActivity());
            nbuilder.setTitle(R.string.dialog_no_template)
                    .setNegativeButton(android.R.string.ok, null);
            return nbuilder.create();
        }

        reportTemplates = Session.getCurrentSession().resources.getReportTemplates();
        resultList = new String[reportTemplates.size()];

        // Names are taken in the SparseArray's value order, so list entry i stands for valueAt(i).
        for (int i = 0; i < reportTemplates.size(); i++) {
            resultList[i] = reportTemplates.valueAt(i).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_template)
                .setItems(resultList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, a tap just closes the dialog and the choice is
                        // dropped.
                        if (listener != null) {
                            // which is the tapped list index, and because of the ordering above it
                            // matches valueAt.
                            ReportTemplate reportTemplate = reportTemplates.valueAt(which);
                            listener.onReportTemplateSelected(reportTemplate);
                        }
                    }
                });

        return builder.create();
    }
}
