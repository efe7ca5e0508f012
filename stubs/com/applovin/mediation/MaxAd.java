/*
 * Stand-in for AppLovin MAX's loaded ad. No ad is ever loaded here, so nothing implements it.
 */
package com.applovin.mediation;

public interface MaxAd {
}
