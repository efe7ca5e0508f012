/*
 * Lists the nine kinds of attachment as lowercase enum constants.
 */
package com.norvezo.tasknotes.AttachmentPickerUtility;

public enum AttachmentType {
    camera_picture,
    gallery_image,
    camera_video,
    gallery_video,
    sketch,
    audio,
    files,
    gps_location,
    remarks
}
