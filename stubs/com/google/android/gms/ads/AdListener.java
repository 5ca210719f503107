// Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks an ad reports to. Every
// callback does nothing by default; the app overrides the ones it needs.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
