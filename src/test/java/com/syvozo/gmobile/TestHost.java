package com.syvozo.gmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syvozo.gmobile.ui.LoginActivity;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.WialonServer;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The host's part of a run: delivers the main looper's work while the stand-in server answers,
 * and starts the activities the app asks for.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void loopUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the given activity starts one of the app's activities (system screens such as
     * the permission request are passed over) and starts it as Android would.
     */
    public static Activity followStartedActivity(Activity from) {
        Intent[] found = new Intent[1];
        loopUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        try {
            Class<? extends Activity> type = Class.forName(found[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, found[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the login screen as a user would and returns the tabs once units are loaded. */
    public static TabActivity enterTabs(String login, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.enter).performClick();
        TabActivity tabs = (TabActivity) followStartedActivity(screen);
        loopUntil(() -> Session.getCurrentSession().units.size() > 0);
        return tabs;
    }

    /** Drops the session a test left behind, with its polling and event listeners. */
    public static void reset() {
        Session.clearSession();
    }

    /**
     * A current pro session with no server behind it: each API request is answered at once from
     * answers (service name to JSON text, "{}" for others); the reply reaches the main looper.
     */
    public static Session cannedSession(Map<String, String> answers) {
        try {
            Session session = new Session(WialonServer.getInstance(new JSONObject(
                    "{\"id\":1,\"serverType\":\"pro\",\"sdkUrl\":\"http://canned.example/ajax.html\"}")));
            session.wialonApiClient = new WialonApiClientPro("http://canned.example/ajax.html") {
                @Override
                protected void sendRequest(String svc, JSONObject params, String sid, JsonCallback callback) {
                    try {
                        callback.onResponse(null, new Response.Builder().request(new Request.Builder().url(sdkUrl).build())
                                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(
                                        MediaType.parse("application/json"), answers.getOrDefault(svc, "{}"))).build());
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            Session.setCurrentSession(session);
            return session;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
