/*
 * Feeds raw reply strings to JsonCallback.parseString and records, in one shared list, which
 * callback ran for each. deliver idles the main looper after every reply, so anything posted there
 * runs before the next reply and the list keeps reply order. The second test adds a current
 * Session and an EventMachine listener to show when an error goes on to the session as an event.
 */
package com.syvozo.gmobile.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.WialonServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How a server reply reaches the callbacks, and when an error falls through to the session. */
@RunWith(RobolectricTestRunner.class)
public class JsonCallbackTest {
    /**
     * Written by both the callbacks and the event listener, so its order is the order in which
     * they fired.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        TestHost.reset();
    }

    private JsonCallback callback(final boolean handlesErrors) {
        return new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                calls.add("object");
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                calls.add("array");
            }

            @Override
            public boolean onError(int error) {
                calls.add("error " + error);
                // The return value tells JsonCallback whether the error was handled; false lets it
                // pass further, which the second test checks.
                return handlesErrors;
            }
        };
    }

    private void deliver(JsonCallback callback, String reply) {
        callback.parseString(reply);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesReachTheirCallbacks() {
        deliver(callback(true), "{\"error\":0,\"items\":[]}");
        deliver(callback(true), "[1,2]");
        deliver(callback(true), "{\"error\":7}");
        deliver(callback(true), "<html>");
        deliver(callback(true), "42");
        // An object with error 0 goes to onSuccess(JSONObject) and an array to
        // onSuccess(JSONArray). An object with a non-zero error goes to onError with that code.
        // Text that is neither an object nor an array, such as "<html>" or "42", goes to
        // onError(-1).
        assertEquals("[object, array, error 7, error -1, error -1]", calls.toString());
    }

    @Test
    public void onlyAnUnhandledInvalidSessionReachesTheSessionsListeners() throws Exception {
        Session.setCurrentSession(new Session(WialonServer.getInstance(new JSONObject()
                .put("id", 1).put("serverType", "pro").put("sdkUrl", "http://sdk-01.tracking.example/ajax.html"))));
        // The listener records every event, so exactly one event entry in the result shows that
        // the other replies raised none.
        EventMachine.getInstance().addListener((event, data) -> calls.add("event " + event));

        deliver(callback(true), "{\"error\":1}");
        deliver(callback(false), "{\"error\":4}");
        deliver(callback(false), "{\"error\":1}");
        // Only error 1 with onError returning false raises the event; a handled error 1 and an
        // unhandled error 4 raise none, and the event follows the onError call for the same reply.
        assertEquals("[error 1, error 4, error 1, event " + EventMachine.INVALID_SESSION + "]", calls.toString());
    }
}
