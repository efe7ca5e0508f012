/*
 * Stand-in for AppLovin MAX's load or display error, as handed to a MaxAdListener.
 */
package com.applovin.mediation;

public interface MaxError {
}
