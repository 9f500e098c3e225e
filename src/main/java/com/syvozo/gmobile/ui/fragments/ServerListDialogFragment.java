/*
 * Shows a single-choice dialog of server names taken from a list of login results, and hands the
 * chosen result to a listener. newInstance stores the list and the listener in plain fields and
 * retains the instance. They therefore survive a configuration change but not a process restart,
 * which onCreateDialog handles by closing at once. A tap's row index maps straight back to the
 * result at that index, because the names are built in list order.
 */
package com.syvozo.gmobile.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.LoginActivity;

import java.util.List;

public class ServerListDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = "ServerListDialogFragment";

    private List<LoginActivity.LoginResult> results;
    private OnServerSelectListener onServerSelectListener;

    public static ServerListDialogFragment newInstance(List<LoginActivity.LoginResult> results,
                                              OnServerSelectListener onServerSelectListener) {
        ServerListDialogFragment fragment = new ServerListDialogFragment();
        fragment.results = results;
        fragment.onServerSelectListener = onServerSelectListener;
        // Retaining the instance keeps the fields set above across configuration changes; they are
        // not saved to any Bundle.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated after the process was killed, the fragment has lost the login results, so it
        // closes instead of showing an empty choice.
        if (results == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        String[] serverNames = new String[results.size()];

        for (int i = 0; i < results.size(); i++) {
            serverNames[i] = results.get(i).server.getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(serverNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                        if (onServerSelectListener != null)
                            onServerSelectListener.onServerSelected(results.get(i));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface OnServerSelectListener {
        void onServerSelected(LoginActivity.LoginResult result);
    }

}
