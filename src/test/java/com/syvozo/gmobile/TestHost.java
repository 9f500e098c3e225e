package com.syvozo.gmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.gmobile.ui.LoginActivity;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.ui.fragments.ReportsFragment;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.WialonServer;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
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
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private TestHost() {
    }

    /** Creates, starts and resumes an activity, as Android does when it is launched. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller of an activity this host launched, to move it through its lifecycle. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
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
     * the permission request are passed over) and starts it as Android would: the new one comes
     * to the front, then the one it covers stops, and is destroyed if it finished.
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
        Activity next;
        try {
            next = launch(Class.forName(found[0].getComponent().getClassName()).asSubclass(Activity.class), found[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> covered = controllers.get(from);
        if (covered != null && !from.isDestroyed()) {
            covered.pause().stop();
            if (from.isFinishing()) {
                covered.destroy();
            }
        }
        return next;
    }

    /** Logs in on the login screen as a user would and returns the tabs once units are loaded. */
    public static TabActivity enterTabs(String login, String password) {
        LoginActivity screen = launch(LoginActivity.class, null);
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.enter).performClick();
        TabActivity tabs = (TabActivity) followStartedActivity(screen);
        loopUntil(() -> Session.getCurrentSession().units.size() > 0);
        return tabs;
    }

    /**
     * On the reports tab, picks the first unit, the named template and a range from yesterday, taps
     * Create and returns the report page's view once the pager shows it.
     */
    public static View createReport(TabActivity tabs, String template) {
        tabs.selectTab(TabActivity.TAB_REPORTS);
        shadowOf(Looper.getMainLooper()).idle();
        ReportsFragment reports = (ReportsFragment) tabs.getSupportFragmentManager().findFragmentByTag("reports");
        View form = reports.getChildFragmentManager().findFragmentByTag("left").getView();
        form.findViewById(R.id.unit_select).performClick();
        pickItem(0);
        loopUntil(() -> Session.getCurrentSession().resources.isTripReportCreated());
        form.findViewById(R.id.report_remplate_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView templates = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = 0;
        while (!template.equals(templates.getAdapter().getItem(index))) index++;
        pickItem(index);
        form.findViewById(R.id.select_from_date).performClick();
        pickDate(-1);
        form.findViewById(R.id.create_report).performClick();
        loopUntil(() -> {
            Fragment page = reports.getChildFragmentManager().findFragmentByTag("right");
            return page != null && page.isVisible() && page.getView() != null;
        });
        return reports.getChildFragmentManager().findFragmentByTag("right").getView();
    }

    /** Taps the item at index in the list dialog shown last. */
    public static void pickItem(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date-time picker shown last to the given day from today and taps Select. */
    public static void pickDate(int days) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's tap at the middle of the view, given to the window that shows it: down, then up
     * 50 ms later.
     */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text shown by the TextView with this id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Drops the session a test left behind, with its polling and event listeners. */
    public static void reset() {
        controllers.clear();
        Session.clearSession();
    }

    /** Types the text into the edit dialog shown under the tag "EditField" and presses OK. */
    public static void answerEditDialog(FragmentManager manager, String text) {
        loopUntil(() -> manager.findFragmentByTag("EditField") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("EditField")).getDialog();
        EditText field = (EditText) ((android.view.ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
