/*
 * Stand-in for the AppLovin SDK's settings (the SDK is not served here; ad services are not rebuilt).
 * It takes the mute switch; no ad ever plays.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {

    private boolean muted;

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
