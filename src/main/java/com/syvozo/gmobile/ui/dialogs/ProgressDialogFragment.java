/*
 * Shows an indeterminate spinner with a wait message. Because cancelable is turned off in
 * onCreate, back presses and outside touches do not close it; code must dismiss it.
 */
package com.syvozo.gmobile.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.syvozo.gmobile.R;

/**
 * ProgressDialogFragment class implements an endlessly spinning progress bar
 */

public class ProgressDialogFragment extends AppCompatDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set on the fragment, so it also governs the dialog that onCreateDialog builds.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.alert_wait));
        return dialog;
    }
}
