/*
 * Stand-in for Facebook Audience Network's initializer, the ad network that the AppLovin banners
 * set up beside MAX (not served here; ad services are not rebuilt). Calls are accepted; nothing starts.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
