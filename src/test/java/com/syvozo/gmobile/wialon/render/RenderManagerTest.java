/*
 * Checks that an error from either step of creating a zone layer reaches the caller's
 * JsonCallback.onError with the server's code. Answers are canned per service through
 * TestHost.cannedSession. The helper runs a bounded number of main-looper tasks before reading the
 * stored code.
 */
package com.syvozo.gmobile.wialon.render;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.util.JsonCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenderManagerTest {

    @After
    public void reset() {
        TestHost.reset();
    }

    /** Asks a pro session for a zone layer, runs at most ten main-looper tasks, returns the caller's error or 0. */
    private static int zoneLayerError(Map<String, String> answers) {
        int[] error = {0};
        // Returning true marks the error as handled by the caller.
        TestHost.cannedSession(answers).getRenderManager().createZoneLayer(1, "zoneLayer", 1, new HashSet<>(), new JsonCallback() {
            @Override
            public boolean onError(int code) {
                error[0] = code;
                return true;
            }
        });
        // The cap of ten tasks keeps the loop finite even if tasks keep posting more.
        for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return error[0];
    }

    @Test
    public void zoneLayerErrorsReachTheCaller() {
        Map<String, String> answers = new HashMap<>();
        answers.put("renderer/create_image_renderer", "{\"error\":4}");
        // A failing renderer creation yields its code 4 and stops there.
        assertEquals(4, zoneLayerError(answers));
        // Each helper call builds a fresh session from the same map, so the changed answers apply.
        // With the renderer created, the zones-layer request runs and its code 7 must be passed
        // on.
        answers.put("renderer/create_image_renderer", "{\"name\":\"zones\"}");
        answers.put("renderer/create_zones_layer", "{\"error\":7}");
        assertEquals(7, zoneLayerError(answers));
    }
}
