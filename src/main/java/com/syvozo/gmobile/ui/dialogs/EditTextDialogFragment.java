/*
 * Builds an alert holding one EditText filled with the "value" argument, with the cursor at its
 * end. OK reads the text back and passes it on with the original value and "key" captured at
 * creation. The listener is looked up when OK is pressed, not when the dialog is built, so it
 * follows the parent fragment or activity current at that moment.
 */
package com.syvozo.gmobile.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.EditText;

import com.syvozo.gmobile.R;

/**
 * Edits the "value" argument. OK hands the original and the new value, with the "key" argument,
 * to the parent fragment if it listens, or else to the activity.
 */
public class EditTextDialogFragment extends AppCompatDialogFragment {

    public interface OnFieldChangedListener {
        void onFieldChanged(String originalValue, String value, String key);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with arguments. A missing "value" becomes an empty string,
        // so the selection below is 0, and a missing "key" is passed on as null.
        final String originalValue = getArguments().getString("value", "");
        final String key = getArguments().getString("key");
        final EditText editText = new EditText(getContext());
        editText.setText(originalValue);
        editText.setSelection(originalValue.length());
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity must implement OnFieldChangedListener unless the parent
                        // fragment does; otherwise the cast fails when OK is pressed.
                        OnFieldChangedListener listener = getParentFragment() instanceof OnFieldChangedListener
                                ? (OnFieldChangedListener) getParentFragment()
                                : (OnFieldChangedListener) getActivity();
                        listener.onFieldChanged(originalValue, editText.getText().toString(), key);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
