/*
 * Tracks how many activities are started so the app can pause and resume live unit updates of the
 * current Session as it moves between background and foreground. The counter goes up in
 * onActivityStarted and down in onActivityStopped. The step from 0 to 1 calls startUnitsUpdates,
 * and the step from 1 to 0 calls stopUnitsUpdates. When a finishing activity is destroyed while
 * none is started, the current session is cleared. At startup the osmdroid tile cache is also
 * pointed at the external cache directory.
 */
package com.syvozo.gmobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syvozo.gmobile.wialon.Session;

import org.osmdroid.config.Configuration;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ApplicationLifecycle";
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means the app is
     * in the background.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any map is created, so tiles are cached under the app's external cache
        // directory.
        Configuration.getInstance().setOsmdroidTileCache(getApplicationContext().getExternalCacheDir());

        registerActivityLifecycleCallbacks(this);
        startedActivities = 0;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityDestroyed(Activity activity) {
        // Once no started activity is left, an activity that is finishing clears the current
        // session; one destroyed for a configuration change or by the system does not.
        if(startedActivities == 0 && activity.isFinishing())
            onApplicationClosed();
    }

    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment, so only the first started activity triggers the
        // foreground step.
        if(startedActivities == 0)
            onApplicationWillEnterForeground();

        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The check comes before the decrement: a count of 1 means the activity now stopping is
        // the last visible one.
        if(startedActivities == 1)
            onApplicationWillEnterBackground();

        startedActivities--;
    }

    void onApplicationWillEnterBackground() {
        Session session = Session.getCurrentSession();
        if(session != null) {
            session.stopUnitsUpdates();
        }
    }

    void onApplicationWillEnterForeground() {
        Session session = Session.getCurrentSession();
        if(session != null) {
            session.startUnitsUpdates();
        }
    }

    void onApplicationClosed() {
        Session session = Session.getCurrentSession();
        if(session != null) {
            Session.clearSession();
        }
    }
}
