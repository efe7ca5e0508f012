/*
 * Stand-in for the esafirm image picker's config (the library is not served here): the settings the
 * in-tree imagepicker/* copies set and read. Mode 1 is single selection, 2 multiple.
 */
package com.esafirm.imagepicker.features;

import com.esafirm.imagepicker.features.common.BaseConfig;
import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerConfig extends BaseConfig {

    private int mode;
    private int limit;
    private boolean showImages;
    private boolean showCamera;
    private boolean multipleEnabled;
    private boolean folderMode;
    private String folderTitle;
    private String imageTitle;
    private String doneTitle;
    private ArrayList<Image> selectedImages = new ArrayList<>();

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setMultipleEnabled(boolean multipleEnabled) {
        this.multipleEnabled = multipleEnabled;
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
    }

    public String getFolderTitle() {
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    /** Nothing sets it, so the picker's own title applies. */
    public String getImageTitle() {
        return imageTitle;
    }

    public String getDoneTitle() {
        return doneTitle;
    }

    public void setDoneTitle(String doneTitle) {
        this.doneTitle = doneTitle;
    }

    public void setSelectedImages(List<Image> selectedImages) {
        this.selectedImages = new ArrayList<>(selectedImages);
    }
}
