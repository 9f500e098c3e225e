package com.syvozo.gmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.syvozo.gmobile.R;

/**
 * Explains why the app needs the location permission to show the user's position on the map.
 */
public class PermissionsDialog extends AppCompatDialogFragment {

    public static PermissionsDialog getInstance() {
        return new PermissionsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.permission_location_explanation)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
