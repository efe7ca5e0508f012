package com.norvezo.tasknotes;

/**
 * Tells the screen that shows an attachment grid that its attachments changed or that none are
 * left.
 */
public interface AttachmentCallback {
    void onAttachmentsChanged();

    void onAttachmentsEmpty();
}
