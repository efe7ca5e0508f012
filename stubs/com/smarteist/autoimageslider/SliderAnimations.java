/*
 * Stand-in for the smarteist Android Image Slider's page transition names (the library is not
 * served here). SIMPLETRANSFORMATION is the plain sliding of pages.
 */
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
