package com.syvozo.gmobile.wialon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.util.JsonCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's Session against the stand-in server, for a pro and a local server. */
public class StandInSessionTest extends WithStandInServer {

    private static Session login(int serverId, String user, String password, List<Integer> errors) throws Exception {
        String host = "http://sdk-0" + serverId + ".tracking.example";
        boolean pro = serverId <= 3;
        Session session = new Session(WialonServer.getInstance(new JSONObject().put("id", serverId)
                .put("serverType", pro ? "pro" : "local").put("sdkUrl", host + (pro ? "/ajax.html" : "/wialon/ajax.html"))));
        boolean[] done = new boolean[1];
        session.login(user, password, new ResponseHandler() {
            @Override
            public boolean onResultSuccess(JSONObject object) {
                return done[0] = true;
            }

            @Override
            public boolean onResultFailure(int code) {
                errors.add(code);
                return done[0] = true;
            }
        });
        TestHost.loopUntil(() -> done[0]);
        return session;
    }

    private static void loadsAndChanges(int serverId, String user, String password, String properties) throws Exception {
        Session session = login(serverId, user, password, new ArrayList<>());
        Session.setCurrentSession(session);
        session.loadUnits();
        session.loadResources(RuntimeEnvironment.getApplication());
        TestHost.loopUntil(() -> session.units.size() == 3 && session.resources != null);
        assertNotNull(session.units.valueAt(0).getName());

        boolean[] saved = new boolean[1];
        session.updateItemCustomProperty(session.getUserId(), "email", "new-" + user + "@example.org", new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                saved[0] = true;
            }
        });
        TestHost.loopUntil(() -> saved[0]);
        Session again = login(serverId, user, password, new ArrayList<>());
        assertEquals("new-" + user + "@example.org", again.getUser().getData().optJSONObject(properties).optString("email"));
    }

    @Test
    public void proSessionLoadsItemsAndKeepsAChange() throws Exception {
        loadsAndChanges(3, "logist", "logist1", "pup");
    }

    @Test
    public void localSessionLoadsItemsAndKeepsAChange() throws Exception {
        loadsAndChanges(4, "courier", "courier1", "prp");
    }

    @Test
    public void wrongPasswordGives8AndAForgedSessionGives1() throws Exception {
        List<Integer> errors = new ArrayList<>();
        login(1, "demo", "wrong", errors);
        Session forged = login(5, "carrier", "carrier1", errors);
        forged.wialonApiClient.sid = "forged";
        Session.setCurrentSession(forged);
        EventMachine.getInstance().addListener((event, data) -> errors.add(event == EventMachine.INVALID_SESSION ? 1 : -event));
        forged.loadUnits();
        TestHost.loopUntil(() -> errors.size() == 2);
        assertEquals("[8, 1]", errors.toString());
    }
}
