/*
 * Stand-in for the esafirm image picker's camera-only config (the library is not served here).
 */
package com.esafirm.imagepicker.features.cameraonly;

import com.esafirm.imagepicker.features.common.BaseConfig;

public class CameraOnlyConfig extends BaseConfig {
}
