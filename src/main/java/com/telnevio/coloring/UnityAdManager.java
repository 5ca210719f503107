/*
 * Keeps a process-wide UnityAdManager with the same shape as AdManager. initUnity only logs and
 * returns true, isReady always returns false, and showAd has an empty body and never calls its
 * callback.
 */
package com.telnevio.coloring;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class UnityAdManager {
    private static UnityAdManager instance;

    boolean enabled = true;
    AnalyticsTracker tracker = null;

    boolean initialized = false;

    public UnityAdManager(Context context, Activity activity) {
        this.context = context;
        if (!initialized) {
            handler = new Handler();
            initUnity(activity);
        }
        tracker = AnalyticsTracker.getInstance();
        initialized = true;
    }

    String tag = null;
    boolean ready = false;
    private AdManager.AdCallback callback = null;

    boolean shown = false;

    boolean initUnity(Activity activity) {
        Logger.logInfo("init_reklama Unity");
        return true;
    }

    /**
     * Reports false in every case, so callers that check it first never reach showAd.
     */
    public boolean isReady() {
        return false;
    }

    private Context context;

    public void showAd(AdManager.AdCallback callback, String tag, Activity activity) {
    }

    /**
     * Replaces any earlier instance; getInstance returns null until this has run.
     */
    public static void createInstance(Context context, Activity activity) {
        instance = new UnityAdManager(context, activity);
    }

    public static UnityAdManager getInstance() {
        return instance;

    }

    private Handler handler;
}
