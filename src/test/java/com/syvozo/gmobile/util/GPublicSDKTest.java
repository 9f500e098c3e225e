/*
 * Checks that GPublicSDK.getServerList calls onResultFailure with code -1 when the server list
 * cannot be fetched, as in a plain Robolectric run.
 */
package com.syvozo.gmobile.util;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.WialonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPublicSDKTest {

    @Test
    public void anUnreachableServerListReportsAFailure() {
        // A one-element array lets the anonymous handler store the code that loopUntil polls; the
        // loop ends only on -1, so any other code makes the wait time out.
        int[] failure = {0};
        GPublicSDK.getServerList(new GPublicSDK.GetWialonServerHandler() {
            @Override
            public void onResultSuccess(List<WialonServer> wialonServers) {
            }

            @Override
            public void onResultFailure(int error) {
                failure[0] = error;
            }
        });
        TestHost.loopUntil(() -> failure[0] == -1);
    }
}
