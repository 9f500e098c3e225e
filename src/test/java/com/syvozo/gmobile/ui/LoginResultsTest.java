/*
 * Calls LoginActivity.parseLoginResults and onServerSelected directly with built results, without
 * a server, and checks the choice dialog and the error messages that follow. Each result comes
 * from result, which makes a WialonServer from its id and pairs it with a new Session and a
 * response code. TestHost.reset runs after each test.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.WialonServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LoginActivity.parseLoginResults: which outcome each mix of server answers leads to. */
@RunWith(RobolectricTestRunner.class)
public class LoginResultsTest {

    @After
    public void tearDown() {
        TestHost.reset();
    }

    /**
     * The id sets both the name and the sdkUrl, e.g. id 3 gives S3 and sdk-03.
     */
    private static LoginActivity.LoginResult result(int serverId, int code) throws Exception {
        WialonServer server = WialonServer.getInstance(new JSONObject()
                .put("id", serverId).put("name", "S" + serverId).put("serverType", "pro")
                .put("sdkUrl", "http://sdk-0" + serverId + ".tracking.example/ajax.html"));
        return new LoginActivity.LoginResult(new Session(server), server, code, "user", "secret");
    }

    private static String message(LoginActivity screen) {
        return ((TextView) screen.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aFailingServerOffersEveryServerAndAFailedChoiceShowsItsError() throws Exception {
        LoginActivity screen = TestHost.launch(LoginActivity.class, null);
        List<LoginActivity.LoginResult> results = new ArrayList<>(Arrays.asList(result(3, -1), result(1, 0), result(2, 8)));
        // Given results for servers 3, 1 and 2 with codes -1, 0 and 8, the choice must list all
        // three sorted by id, S1 to S3, not in the given order.
        screen.parseLoginResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        AppCompatDialogFragment choice = (AppCompatDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ServerListDialogFragment");
        ListView list = ((AlertDialog) choice.getDialog()).getListView();
        assertEquals(Arrays.asList("S1", "S2", "S3"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));

        // results.get(2) is server 2 with code 8, which must show unknown_error; a code 4 result
        // must show server_unavailable.
        screen.onServerSelected(results.get(2));
        assertEquals(screen.getString(R.string.unknown_error), message(screen));
        screen.onServerSelected(result(4, 4));
        assertEquals(screen.getString(R.string.server_unavailable), message(screen));

        // Restored after the process was killed, the choice has lost its results and closes.
        Bundle state = new Bundle();
        TestHost.controller(screen).saveInstanceState(state);
        // The rebuilt screen receives only the saved state, as after the process was killed,
        // without the results list.
        LoginActivity restored = Robolectric.buildActivity(LoginActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("ServerListDialogFragment"));
    }
}
