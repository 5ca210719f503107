// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: a rewarded video that is "loaded" by
// loadAd and "watched" by show(), which runs the listener's opened, started, rewarded, completed
// and closed callbacks in that order. A shown video is used up and must be loaded again.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final String TAG = "RewardedVideoAd";

    private final Context context;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;
    private boolean paused;

    /** Made by MobileAds.getRewardedVideoAdInstance. */
    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        Log.i(TAG, "loadAd " + adUnitId + " for " + context.getPackageName());
        loaded = true;
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show called before the video was loaded");
            return;
        }
        loaded = false;
        Log.i(TAG, "show " + adUnitId + (paused ? " (while paused)" : ""));
        if (listener != null) {
            // The SDK reports these while the video plays. This stub runs all five at once, and
            // the reward is always given.
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewarded(new RewardItem());
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoAdClosed();
        }
    }

    public void pause(Context context) {
        paused = true;
    }

    public void resume(Context context) {
        paused = false;
    }

    /** Drops the loaded video and the listener; nothing is reported after this. */
    public void destroy(Context context) {
        loaded = false;
        listener = null;
        Log.i(TAG, "destroy");
    }
}
