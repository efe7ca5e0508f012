/*
 * Stand-in for AppLovin MAX's banner view (the SDK is not served here; ad services are not rebuilt).
 * It is an empty view usable in layouts: no banner is ever served, so loading, refreshing and
 * destroying leave it empty.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
    }
}
