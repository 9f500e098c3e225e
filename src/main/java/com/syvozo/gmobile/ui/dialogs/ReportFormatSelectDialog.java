/*
 * Lists the names in Resources.REPORT_FORMATS and passes the chosen name, with its flag from
 * REPORT_FORMATS_FLAGS, to the host activity. onAttach takes that activity as the listener and
 * onDetach clears it again. Cancel simply closes the dialog without calling the listener.
 */
package com.syvozo.gmobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.syvozo.gmobile.wialon.resources.Resources;

public class ReportFormatSelectDialog extends AppCompatDialogFragment {
    public static final String TAG = "ReportFormatSelect";

    public interface OnFormatSelectedListener {
        void onFormatSelected(String aFormat, int aFlags);
    }

    OnFormatSelectedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("select format")
                .setItems(Resources.REPORT_FORMATS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        // The two arrays are read at the same index, so they must have matching
                        // lengths and order.
                        mListener.onFormatSelected(Resources.REPORT_FORMATS[aWhich], Resources.REPORT_FORMATS_FLAGS[aWhich]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);
        // The host activity must implement OnFormatSelectedListener, or this cast throws
        // ClassCastException.
        mListener = (OnFormatSelectedListener) aActivity;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
}
