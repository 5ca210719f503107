// Stand-in for the Google Analytics service's Tracker: stamps hits with the current screen name
// and keeps them in its GoogleAnalytics's pending list.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    static final String SCREEN_NAME = "&cd";

    private final GoogleAnalytics analytics;
    private final Context context;
    private String screenName;
    private boolean exceptionReporting;

    Tracker(GoogleAnalytics analytics, Context context, int configResId) {
        this.analytics = analytics;
        this.context = context;
        Log.i(TAG, "new tracker from config resource 0x" + Integer.toHexString(configResId));
    }

    /**
     * Turns reporting of uncaught exceptions on or off: on installs an ExceptionReporter for this
     * tracker as the default handler, off takes it out again.
     */
    public synchronized void c(boolean enabled) {
        if (enabled == exceptionReporting) {
            return;
        }
        exceptionReporting = enabled;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (enabled) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this, current, context));
        } else if (current instanceof ExceptionReporter
                && ((ExceptionReporter) current).reportsTo(this)) {
            Thread.setDefaultUncaughtExceptionHandler(((ExceptionReporter) current).wrapped());
        }
    }

    /** Sets the screen name that later hits carry. */
    public synchronized void a(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        synchronized (this) {
            if (screenName != null && !hit.containsKey(SCREEN_NAME)) {
                hit.put(SCREEN_NAME, screenName);
            }
        }
        analytics.addHit(hit);
    }
}
