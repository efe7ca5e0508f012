/*
 * Stand-in for the esafirm image picker's save location for captured images (the library is not
 * served here): a folder name under the pictures folder, or a full path.
 */
package com.esafirm.imagepicker.features;

import java.io.Serializable;

public class ImagePickerSavePath implements Serializable {

    public static final ImagePickerSavePath DEFAULT = new ImagePickerSavePath("Camera", false);

    private final String path;
    private final boolean fullPath;

    private ImagePickerSavePath(String path, boolean fullPath) {
        this.path = path;
        this.fullPath = fullPath;
    }

    public String getPath() {
        return path;
    }

    public boolean isFullPath() {
        return fullPath;
    }
}
