// Stand-in for the Google Analytics service's GoogleAnalytics: the one analytics instance of the
// app. It makes trackers and keeps their hits on the device: a dispatch logs the pending hits and
// clears them. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> pendingHits = new ArrayList<Map<String, String>>();
    /**
     * Periodic dispatch starts off here. The SDK dispatches every 30 minutes by default.
     */
    private int dispatchPeriodSeconds = 0;
    private long lastDispatchMillis = SystemClock.elapsedRealtime();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    /** Sets the local dispatch period in seconds; 0 or less turns periodic dispatch off. */
    public synchronized void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    /** Dispatches the pending hits: logs each one and clears the list. */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : pendingHits) {
            Log.i(TAG, "hit " + hit);
        }
        Log.i(TAG, "dispatched " + pendingHits.size() + " hit(s)");
        pendingHits.clear();
        lastDispatchMillis = SystemClock.elapsedRealtime();
    }

    /** Called by Tracker.send: keeps the hit and dispatches when the period has run out. */
    synchronized void addHit(Map<String, String> hit) {
        pendingHits.add(hit);
        long elapsed = SystemClock.elapsedRealtime() - lastDispatchMillis;
        // This is only checked when a hit arrives. Unlike the SDK, no timer ever dispatches a
        // queue that has gone quiet.
        if (dispatchPeriodSeconds > 0 && elapsed >= dispatchPeriodSeconds * 1000L) {
            dispatchLocalHits();
        }
    }
}
