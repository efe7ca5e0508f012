/*
 * Stand-in for the smarteist Android Image Slider's indicator controller (the library is not served
 * here): only its click listener, which hears the position of the indicator dot that was tapped.
 */
package com.smarteist.autoimageslider.IndicatorView.draw.controller;

public class DrawController {

    public interface ClickListener {
        void onIndicatorClicked(int position);
    }
}
