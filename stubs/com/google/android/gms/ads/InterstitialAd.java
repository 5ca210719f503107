// Stand-in for the Google Mobile Ads SDK's InterstitialAd: a full-screen ad that is "loaded" by
// loadAd and "shown" by running the listener's opened and closed callbacks; once shown it is
// used up and must be loaded again.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        Log.i(TAG, "loadAd " + adUnitId + " for " + context.getPackageName()
                + " with " + request.testDeviceCount() + " test device(s)");
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show called before the ad was loaded");
            return;
        }
        loaded = false;
        Log.i(TAG, "show " + adUnitId);
        if (listener != null) {
            listener.onAdOpened();
            // The SDK reports opened and closed as the user views and leaves the ad. This stub
            // reports both at once.
            listener.onAdClosed();
        }
    }
}
