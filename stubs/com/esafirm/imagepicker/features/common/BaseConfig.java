/*
 * Stand-in for the esafirm image picker's settings shared by the picker and camera-only configs
 * (the library is not served here).
 */
package com.esafirm.imagepicker.features.common;

import com.esafirm.imagepicker.features.ImagePickerSavePath;
import com.esafirm.imagepicker.features.ReturnMode;

import java.io.Serializable;

public abstract class BaseConfig implements Serializable {

    private ReturnMode returnMode = ReturnMode.NONE;
    private ImagePickerSavePath savePath = ImagePickerSavePath.DEFAULT;

    public ReturnMode getReturnMode() {
        return returnMode;
    }

    public void setReturnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
    }

    public void setSavePath(ImagePickerSavePath savePath) {
        this.savePath = savePath;
    }
}
