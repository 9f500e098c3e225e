/*
 * Overrides sendRequest in both the pro and local clients to capture the parameters execReport
 * builds, then checks them without any network call.
 */
package com.syvozo.gmobile.wialon;

import static org.junit.Assert.assertEquals;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.local.WialonApiClientLocal;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WialonApiClientTest {

    @Test
    public void reportIntervalIsSentInWholeSecondsByBothDialects() {
        JSONObject[] sent = new JSONObject[2];
        new WialonApiClientPro("http://sdk-03.tracking.example/ajax.html") {
            @Override
            protected void sendRequest(String svc, JSONObject params, String sid, JsonCallback callback) {
                sent[0] = params;
            }
        }.execReport(2004, 5, 3401, 0, 1_700_000_000_999L, 1_700_086_399_500L, 0, null);
        new WialonApiClientLocal("http://sdk-04.tracking.example/wialon/ajax.html") {
            @Override
            protected void sendRequest(String svc, JSONObject params, String sid, JsonCallback callback) {
                sent[1] = params;
            }
        }.execReport(2003, 2, 3301, 0, 1_700_000_000_999L, 1_700_086_399_500L, 0, null);
        // Both dialects must put the seconds under interval.from and interval.to.
        for (JSONObject params : sent) {
            JSONObject interval = params.optJSONObject("interval");
            assertEquals(1_700_000_000L, interval.optLong("from"));
            assertEquals(1_700_086_399L, interval.optLong("to"));
        }
        // The second argument of execReport must be sent as reportTemplateId by either client.
        assertEquals(5, sent[0].optLong("reportTemplateId"));
        assertEquals(2, sent[1].optLong("reportTemplateId"));
    }
}
