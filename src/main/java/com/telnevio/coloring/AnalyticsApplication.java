/*
 * Creates the GoogleAnalytics instance when the app starts and builds one Tracker from
 * R.xml.global_tracker on first request.
 */
package com.telnevio.coloring;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private static Tracker tracker;
    private static GoogleAnalytics analytics;
    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * Synchronized so concurrent first calls build a single tracker; analytics is set in onCreate.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
