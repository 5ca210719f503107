// Stand-in for the Google Mobile Ads SDK's MobileAds entry point: records the app id it is
// initialized with and hands out rewarded-video ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static final String TAG = "MobileAds";
    private static String appId;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context, String applicationId) {
        appId = applicationId;
        Log.i(TAG, "initialize " + applicationId + " for " + context.getPackageName());
    }

    /** Returns a new rewarded-video ad; each caller keeps its own. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (appId == null) {
            Log.w(TAG, "getRewardedVideoAdInstance before initialize");
        }
        // This stub makes a new ad on each call, unlike the SDK's singleton.
        return new RewardedVideoAd(context);
    }
}
