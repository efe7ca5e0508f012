/*
 * Does the same work as GridAttachmentCallback but is handed to the horizontal LINEAR adapter. On
 * change it saves the note, reschedules reminders and saves items. When the list empties, it also
 * hides the layouts and sets the editor height to 0.
 */
package com.norvezo.tasknotes;

import android.view.View;

class LinearAttachmentCallback implements AttachmentCallback {

    final AttachmentLoader loader;

    LinearAttachmentCallback(AttachmentLoader loader0) {
        loader = loader0;
    }

    @Override
    public void onAttachmentsEmpty() {
        // The flag is set before and after saveNote, so it stays true after the save.
        loader.noteEditor.attachmentsChanged = true;
        loader.noteEditor.saveNote(false);
        loader.noteEditor.attachmentsChanged = true;

        try {
            Utility.rescheduleReminders(loader.noteEditor, loader.mode);
        } catch (Exception ignored) {

        }

        loader.noteEditor.rootLayout.animate().alpha(0);
        loader.noteEditor.rootLayout.setVisibility(View.GONE);

        loader.noteEditor.formatLayout.animate().alpha(0);
        loader.noteEditor.formatLayout.setVisibility(View.GONE);

        loader.noteEditor.setEditorHeight(0);
    }

    @Override
    public void onAttachmentsChanged() {
        loader.noteEditor.attachmentsChanged = true;
        loader.noteEditor.saveNote(false);

        loader.noteEditor.attachmentsChanged = true;

        try {
            Utility.rescheduleReminders(loader.noteEditor, loader.mode);
        } catch (Exception ignored) {

        }

        // true marks this as a save after a user-driven change, unlike the loader's false.
        loader.noteEditor.saveItems(loader.noteEditor.attachments, true);
    }
}
