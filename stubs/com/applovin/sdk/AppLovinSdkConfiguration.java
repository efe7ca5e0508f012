/*
 * Stand-in for the AppLovin SDK's configuration handed to the initialization listener; it carries nothing here.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}
