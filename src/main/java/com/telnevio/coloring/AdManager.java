/*
 * Wraps Google Mobile Ads rewarded video and interstitial ads behind one process-wide instance,
 * which createInstance builds and getInstance returns. The constructor runs initAds, which
 * initializes the SDK, attaches a listener to each ad and starts the first load of both. Each ad
 * is requested again from its own closed callback, so the same ad object serves the next show.
 * showRewardedVideo stores a callback and tag that the rewarded listener reads later. The rewarded
 * flag is cleared when the video opens and set by onRewarded, so the close callback can report
 * whether a reward was earned. The show methods, the readiness check and the rewarded load return
 * early when ImageStore.isAdsEnabled(context) returns true.
 */
package com.telnevio.coloring;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdManager {
    /**
     * These are public and static, so they can be reassigned before createInstance; initAds and
     * the load methods read them at the moment each call runs.
     */
    public static String APP_ID = "YOUR_ADMOB_APP_ID";
    public static String REWARDED_VIDEO_AD_UNIT = "YOUR_REWARDED_VIDEO_AD_UNIT_ID";
    public static String BANNER_AD_UNIT = "YOUR_BANNER_AD_UNIT_ID";
    public static String INTERSTITIAL_AD_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Set only by createInstance, so getInstance returns null until that has run.
     */
    private static AdManager instance;

    boolean enabled = true;
    AnalyticsTracker tracker = null;

    private RewardedVideoAd rewardedVideoAd = null;
    private InterstitialAd interstitialAd = null;

    boolean initialized = false;

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * Looper. The context is stored first because initAds and the load methods read it.
     */
    public AdManager(Context context) {
        this.context = context;
        if (!initialized) {
            handler = new Handler();
            initAds();
        }
        // The tracker is fetched only after initAds, so an exception caught during that first
        // initAds sees a null tracker and is only logged.
        tracker = AnalyticsTracker.getInstance();
        initialized = true;
    }

    /**
     * The tag and callback come from the latest showRewardedVideo call. A second call before the
     * first video closes replaces both, and the close listener reports the newer tag.
     */
    String pendingTag = null;
    private AdCallback callback = null;
    /**
     * Cleared in onRewardedVideoAdOpened, set in onRewarded and read in onRewardedVideoAdClosed.
     * The result is true only if onRewarded fired before the close callback.
     */
    boolean rewarded = false;
    int unusedCount = 25;

    int countdown = 0;
    // Decrements the countdown once per second until it reaches zero
    Thread countdownThread = new Thread() {
        @Override
        public void run() {
            while (true) {
                countdown--;
                Logger.logInfo("Runnable runnable = new Runnable()" + countdown);
                // Starting from 0, the first pass makes countdown -1 and this clamps it back to 0,
                // so the thread never leaves it negative.
                if (countdown <= 0) {
                    countdown = 0;
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns false only when Play Services are missing, which leaves both ad objects null; every
     * later method then does nothing, or returns false, through its null checks. It returns true
     * even when an exception stopped setup partway.
     */
    boolean initAds() {
        Logger.logInfo("init_reklama");
        try {
            boolean hasGooglePlay = AnalyticsTracker.checkPlayServices(context);
            if (!hasGooglePlay) {
                return false;
            }
            MobileAds.initialize(context, APP_ID);

            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    Logger.logInfo("RewardedVideoAdLoaded");
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    rewarded = false;
                    Logger.logInfo("RewardedVideoAdOpened");

                }

                @Override
                public void onRewardedVideoStarted() {
                    Logger.logInfo("RewardedVideoStarted");

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Logger.logInfo("RewardedVideoAdClosed");
                    // Requests the next video as soon as this one closes, before the result is
                    // reported, so the single RewardedVideoAd instance is reused for the following
                    // show.
                    loadRewardedVideo();
                    if (callback != null) {
                        // The flag becomes success, and the tag is whatever the matching
                        // showRewardedVideo stored. For example, a video closed early without
                        // onRewarded gives onResult(false, tag).
                        if (rewarded) {
                            callback.onResult(true, pendingTag);
                        } else {
                            callback.onResult(false, pendingTag);
                        }
                    }
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    Logger.logInfo("onRewarded!!!!");
                    rewarded = true;
                    tracker.trackEvent("UI", "Video rewarded!!!", "");
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    Logger.logInfo("RewardedVideoAdLeftApplication");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    Logger.logInfo("RewardedVideoAdFailedToLoad:" + errorCode);
                    tracker.trackEvent("Error", "RewardedVideoAdFailedToLoad", "" + errorCode);
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
            // This is the first rewarded load; every later one comes from the close listener.
            loadRewardedVideo();
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.logInfo("polnoekrannyi_banner Loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.logInfo("polnoekrannyi_banner FailedToLoad:" + errorCode);
                    tracker.trackEvent("Error", "polnoekrannyi_banner load failed:", "" + errorCode);
                }

                @Override
                public void onAdOpened() {
                    Logger.logInfo("polnoekrannyi_banner Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    Logger.logInfo("polnoekrannyi_banner LeftApplication");
                }

                @Override
                public void onAdClosed() {
                    Logger.logInfo("polnoekrannyi_banner Closed");
                    // Reloads after each close, so the single InterstitialAd object is ready again
                    // for the next showInterstitial.
                    loadInterstitial();
                }
            });
            loadInterstitial();

        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        return true;
    }


    /**
     * Returns true only when ImageStore.isAdsEnabled returns false and a rewarded ad has finished
     * loading; an exception also yields false.
     */
    public boolean isRewardedVideoReady() {
        try {
            if (ImageStore.isAdsEnabled(context)) {
                return false;
            }
            if ((rewardedVideoAd != null) && (rewardedVideoAd.isLoaded())) {
                return true;
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        return false;
    }

    private void loadRewardedVideo() {
        try {
            if (ImageStore.isAdsEnabled(context)) {
                return;
            }

            // No request is sent while a loaded video is still waiting, so repeated calls do not
            // stack requests.
            if ((rewardedVideoAd != null) && (!rewardedVideoAd.isLoaded())) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();

                rewardedVideoAd.loadAd(REWARDED_VIDEO_AD_UNIT, adRequest);
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    private Context context;

    /**
     * When ImageStore.isAdsEnabled returns true, this returns before storing anything. When the ad
     * is null or not yet loaded, the callback and tag are stored but no show happens, so onResult
     * is not called for this request.
     */
    public void showRewardedVideo(AdCallback callback, String pendingTag) {
        try {
            if (ImageStore.isAdsEnabled(context)) {
                return;
            }
            this.pendingTag = pendingTag;
            this.callback = callback;
            if (tracker != null)
                tracker.trackEvent("UI", "show_video_banner", "");
            Logger.logInfo("show_video_banner");
            if (rewardedVideoAd == null) {
                return;
            }
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    void showInterstitial() {
        try {
            Logger.logInfo("show_polnoekrannyi_banner");
            if (ImageStore.isAdsEnabled(context)) {
                return;
            }
            // Unlike the rewarded path, the interstitial also needs a network connection at show
            // time.
            if (!AnalyticsTracker.isNetworkAvailable(context)) {
                return;
            }
            if (interstitialAd == null) {
                return;
            }
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    private Handler handler;

    /**
     * Unlike loadRewardedVideo, this checks neither ImageStore.isAdsEnabled nor whether an ad is
     * already loaded, so each call sends a new request.
     */
    private void loadInterstitial() {
        try {
            AdRequest interstitialRequest = new AdRequest.Builder()
                    .addTestDevice("D7DA5138B84485B3340F0BD9F56741E6")
                    .addTestDevice("A19D5261B92D5F9208ACAA849C38825D")
                    .addTestDevice("F75451FFB1E7DB93318C16A138F30B30")
                    .addTestDevice("9F4020CB4672F58B72E97C9430B23C1B")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();
            if (interstitialAd != null)
                interstitialAd.loadAd(interstitialRequest);
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Each call builds a new AdManager, which runs initAds again and replaces the instance that
     * getInstance returns.
     */
    public static void createInstance(Context context) {
        instance = new AdManager(context);
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * success is true only when onRewarded fired for the last shown video; tag is the value passed
     * to showRewardedVideo.
     */
    public interface AdCallback {
        void onResult(boolean success, String tag);
    }

    /**
     * pause, resume and destroy forward the lifecycle only to the rewarded ad; the interstitial is
     * not touched.
     */
    public void pause() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(context);
    }

    public void resume() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(context);
    }

    public void destroy() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy(context);
    }
}
