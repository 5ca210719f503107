// Stand-in for the Google Analytics service's Tracker: stamps hits with the current screen name
// and keeps them in its GoogleAnalytics's pending list.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    static final String SCREEN_NAME = "&cd";

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        Log.i(TAG, "new tracker from config resource 0x" + Integer.toHexString(configResId));
    }

    /** Turns reporting of uncaught exceptions on or off (the app installs its own reporter). */
    public void enableExceptionReporting(boolean enabled) {
        // Only logs; the real Tracker installs an uncaught-exception reporter when this is
        // enabled.
        Log.i(TAG, "exception reporting " + (enabled ? "on" : "off"));
    }

    /** Sets the screen name that later hits carry. */
    public synchronized void setScreenName(String screenName) {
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
