/*
 * Keeps a count that rises on each activity resume and falls on each pause, so isAppInForeground
 * is true while at least one activity is resumed; start and stop move a second count the same way.
 * Every registered instance applies each event to the same shared counts, so registering two would
 * move them in steps of two.
 */
package com.lorravan.smartdiaper.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts resumed and started activities across the app. The counters are static, so every instance
 * shares them.
 */
public class SDAppLifeCycleManager implements Application.ActivityLifecycleCallbacks {
    private static int resumed = 0;
    private static int started = 0;

    public static boolean isAppInForeground() {
        // During a switch between activities the old one pauses before the new one resumes, so
        // this can briefly be false.
        return resumed > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }
}
