/*
 * Stand-in for the esafirm image picker's return modes (the library is not served here): whether a
 * pick (gallery) or a capture (camera) returns at once.
 */
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE,
    ALL,
    GALLERY_ONLY,
    CAMERA_ONLY
}
