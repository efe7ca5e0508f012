/*
 * Stand-in for the smarteist Android Image Slider's indicator animation names (the library is not
 * served here). The stand-in's indicator accepts the setting and moves without animation.
 */
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
