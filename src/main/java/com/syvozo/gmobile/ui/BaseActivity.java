/*
 * Subclasses get a single tagged wait dialog, a one-button alert, and a listener that turns the
 * event machine's invalid-session event into a return to login. Session events are not registered
 * automatically: each screen must call registerForSessionEvents and unregisterForSessionEvents
 * itself, as DetailsActivity does in onResume and onPause.
 */
package com.syvozo.gmobile.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.dialogs.ProgressDialogFragment;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;

/**
 * Base of the app's screens: the wait dialog, simple message dialogs, and the return to login when
 * the server says the session is no longer valid.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String PROGRESS_TAG = "progress";

    /**
     * The listener is one field instance, so removeListener can be given the same object that
     * addListener received.
     */
    private final EventMachine.EventListener sessionListener = new EventMachine.EventListener() {
        @Override
        public void onEvent(int event, Object data) {
            if (event == EventMachine.INVALID_SESSION) {
                onSessionInvalid();
            }
        }
    };

    public void showProgress() {
        // The tag lookup keeps a repeated showProgress from stacking a second wait dialog while
        // one is already attached.
        if (getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG) == null) {
            new ProgressDialogFragment().show(getSupportFragmentManager(), PROGRESS_TAG);
        }
    }

    public void hideProgress() {
        // With no wait dialog shown, the lookup is null and nothing happens.
        Fragment progress = getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            ((ProgressDialogFragment) progress).dismissAllowingStateLoss();
        }
    }

    public void showSimpleInfoFragment(String title, String message) {
        // The null button listener means OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void registerForSessionEvents() {
        EventMachine.getInstance().addListener(sessionListener);
    }

    public void unregisterForSessionEvents() {
        EventMachine.getInstance().removeListener(sessionListener);
    }

    /**
     * Stops the dead session's polling and takes the user back to login, closing every other
     * screen.
     */
    private void onSessionInvalid() {
        Session session = Session.getCurrentSession();
        if (session != null) {
            // Polling stops first so the dead session is not queried again; with no current
            // session this step is skipped.
            session.stopUnitsUpdates();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from login
        // cannot reach a screen of the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
