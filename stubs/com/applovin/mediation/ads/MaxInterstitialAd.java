/*
 * Stand-in for AppLovin MAX's interstitial ad (the SDK is not served here; ad services are not rebuilt).
 * No ad is ever served: a load makes the listener hear a failed load, on the main thread as the SDK
 * calls back, and the ad is never ready.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            MaxAdListener current = listener;
            if (current != null) {
                current.onAdLoadFailed(adUnitId, new MaxError() { });
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    /** Nothing is loaded, so showing fails. */
    public void showAd() {
        mainHandler.post(() -> {
            MaxAdListener current = listener;
            if (current != null) {
                current.onAdDisplayFailed(null, new MaxError() { });
            }
        });
    }

    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
