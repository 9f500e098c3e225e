package com.syvozo.gmobile;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that talk to the stand-in server: fresh server data for each test class, and
 * no session left behind by a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandInServer {

    @BeforeClass
    public static void startStandInServer() throws Exception {
        StandInServer.restart();
    }

    @After
    public void dropSession() {
        TestHost.reset();
    }
}
