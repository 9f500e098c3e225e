/*
 * Exercises the report export screen opened from a Fuel report on the tabs: the format picker,
 * viewing the written file, sending it by email, and how the progress indicator ends when the
 * server is stopped or the session has no resources. Intents the screen starts are read one at a
 * time through nextStarted, which passes over permission requests so each check sees the intent it
 * expects. The second test stops the server and restarts it in a finally block, so a failed wait
 * cannot leave it down for later tests.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.StandInServer;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class ExportReportActivityTest extends WithStandInServer {

    @Test
    public void exportedReportIsViewedAndSent() throws Exception {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        TestHost.createReport(tabs, "Fuel").findViewById(R.id.export).performClick();
        Activity export = TestHost.followStartedActivity(tabs);

        export.findViewById(R.id.report_format_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker must offer exactly Resources.REPORT_FORMATS, in that order.
        ListAdapter formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String[] listed = new String[formats.getCount()];
        for (int i = 0; i < listed.length; i++) listed[i] = (String) formats.getItem(i);
        assertArrayEquals(Resources.REPORT_FORMATS, listed);
        // Picks the sixth entry, which the format field must then show as csv.
        TestHost.pickItem(5);
        assertEquals("csv", ((TextView) export.findViewById(R.id.report_format)).getText().toString());

        // The file is written under the app's files directory and handed out through the content
        // URI below, whose path mirrors it.
        File file = new File(export.getFilesDir(), "reports/report.csv");
        Uri uri = Uri.parse("content://com.syvozo.gmobile.fileProvider/reports/report.csv");
        export.findViewById(R.id.view_report).performClick();
        Intent view = nextStarted(export);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv"), view.getType());
        // Viewing needs a resolved MIME type and a read grant on the URI, otherwise the receiving
        // app could not open the file.
        assertTrue(view.getType() != null && (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Bus 21"));

        export.findViewById(R.id.send_by_email).performClick();
        Intent chooser = nextStarted(export);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void progressEndsWhenThereIsNothingToExportOrTheServerIsGone() throws Exception {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        TestHost.createReport(tabs, "Fuel").findViewById(R.id.export).performClick();
        BaseActivity export = (BaseActivity) TestHost.followStartedActivity(tabs);
        // With the server down the view request fails, and the progress fragment must still be
        // removed.
        StandInServer.stop();
        try {
            export.findViewById(R.id.view_report).performClick();
            TestHost.loopUntil(() -> export.getSupportFragmentManager().findFragmentByTag("progress") == null);
        } finally {
            StandInServer.restart();
        }
        // With no resources there is nothing to export, so the send click must not leave progress
        // shown after one idle of the main looper.
        Session.getCurrentSession().resources = null;
        export.findViewById(R.id.send_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(export.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    /** The next intent started, passing over the login's permission request. */
    private static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda keep each intent it pops; every intent read is
        // consumed, so skipped permission requests are not seen again.
        Intent[] next = new Intent[1];
        TestHost.loopUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !next[0].getAction().endsWith("REQUEST_PERMISSIONS"));
        return next[0];
    }
}
