/*
 * Callback contract for attachment list load start, success, later change and failure.
 */
package com.norvezo.tasknotes;

import java.util.List;

public interface AttachmentListener {

    void onItemsLoaded(List attachments);

    void onItemsChanged(List attachments);

    void onLoadStarted();

    void onLoadFailed();
}
