/*
 * Checks the trip report template the trips page depends on. It checks that logging in leaves the
 * template created for two accounts, and that both raw template files name the tables the page
 * reads. It also checks how an exported report file is named and stored. The export test installs
 * a pro client whose exportResult only keeps the FileCallback, so the test delivers the downloaded
 * file and server file name itself.
 */
package com.syvozo.gmobile.wialon.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.util.FileCallback;
import com.syvozo.gmobile.util.FileDownloadHandler;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;
import com.syvozo.gmobile.wialon.WialonServer;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class ResourcesTest extends WithStandInServer {

    @Test
    public void tripsTemplateIsCreatedOnTheServerAtLogin() {
        // Each account goes through a full login, and TestHost.reset at the end of the loop body
        // clears it before the next one.
        for (String[] account : new String[][]{{"logist", "logist1"}, {"courier", "courier1"}}) {
            TestHost.enterTabs(account[0], account[1]);
            TestHost.loopUntil(() -> Session.getCurrentSession().resources.isTripReportCreated());
            Resources created = Session.getCurrentSession().resources;
            // Reloading replaces the Resources object; the new one must report the template as
            // created as well.
            Session.getCurrentSession().loadResources(RuntimeEnvironment.getApplication());
            TestHost.loopUntil(() -> Session.getCurrentSession().resources != created);
            assertTrue(account[0], Session.getCurrentSession().resources.isTripReportCreated());
            TestHost.reset();
        }
    }

    @Test
    public void tripsTemplatesOfBothDialectsNameTheTablesTheTripsPageReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int raw : new int[]{R.raw.trip_report_template_pro, R.raw.trip_report_template_local}) {
            JSONObject template = new JSONObject(Util.readRawResourceToString(raw, context));
            // The template name must equal Resources.TRIP_REPORT_NAME, and its first two tables
            // must be unit_trips then unit_stays.
            assertEquals(Resources.TRIP_REPORT_NAME, template.getString("n"));
            JSONArray tables = template.getJSONArray("tbl");
            assertEquals("unit_trips", tables.getJSONObject(0).getString("n"));
            assertEquals("unit_stays", tables.getJSONObject(1).getString("n"));
        }
    }

    @Test
    public void exportedFileIsNamedByTheServerFileExtension() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Session session = new Session(WialonServer.getInstance(new JSONObject()
                .put("id", 3).put("sdkUrl", "http://sdk-03.tracking.example/ajax.html").put("serverType", "pro")));
        FileCallback[] sent = new FileCallback[1];
        session.wialonApiClient = new WialonApiClientPro("http://sdk-03.tracking.example/ajax.html") {
            @Override
            public void exportResult(int format, String name, JSONObject params, FileCallback fileCallback) {
                sent[0] = fileCallback;
            }
        };
        // Made current so that Resources.exportResult reaches the capturing client.
        Session.setCurrentSession(session);
        Resources resources = Resources.getInstance(new JSONObject().put("id", 2004), 0);
        File download = new File(context.getCacheDir(), "download");
        // One downloaded file serves every case; its contents must end up in each saved file.
        Files.write(download.toPath(), "rows".getBytes("UTF-8"));
        // Each pair is the server's file name and the expected saved name. The part after the last
        // dot is kept, so "trip.v2.pdf" gives pdf. A null name or one with no dot falls back to
        // txt, and the base name is always report.
        String[][] cases = {{"trip.v2.pdf", "report.pdf"}, {null, "report.txt"}, {"report_Bus_21", "report.txt"}};
        for (String[] c : cases) {
            File[] saved = new File[1];
            resources.exportResult(context, 2, "pdf", new FileDownloadHandler() {
                @Override
                public void onSuccess(File file) {
                    saved[0] = file;
                }

                @Override
                public void onError(int error) {
                }
            });
            // The captured callback is fired by hand with the download and the case's name; the
            // result reaches the handler through the main looper, hence the idle.
            sent[0].onSuccess(download, c[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The file is saved under filesDir/reports, not the cache, with the same bytes.
            assertEquals(new File(new File(context.getFilesDir(), "reports"), c[1]), saved[0]);
            assertEquals("rows", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        }
    }
}
