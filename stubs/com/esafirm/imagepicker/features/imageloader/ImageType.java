/*
 * Stand-in for the esafirm image picker's image kinds for its image loader (the library is not
 * served here): a folder cover or a single image.
 */
package com.esafirm.imagepicker.features.imageloader;

public enum ImageType {
    FOLDER,
    GALLERY
}
