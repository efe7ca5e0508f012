/*
 * Reacts to changes in the grid attachment adapter by marking the note changed, saving it and
 * rescheduling reminders. When no attachments remain, it also hides the attachment and format
 * layouts and collapses the editor height to 0, matching the loader's empty-list case.
 */
package com.norvezo.tasknotes;

import android.view.View;

class GridAttachmentCallback implements AttachmentCallback {

    final AttachmentLoader loader;

    GridAttachmentCallback(AttachmentLoader loader0) {
        loader = loader0;
    }

    @Override
    public void onAttachmentsEmpty() {
        // The flag is set both before and after saveNote, so it is true after the call whatever
        // saveNote does to it.
        loader.noteEditor.attachmentsChanged = true;
        loader.noteEditor.saveNote(false);
        loader.noteEditor.attachmentsChanged = true;

        try {
            // A failure to reschedule is ignored, so the layout updates below still run.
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

        // This passes true here, while AttachmentLoader passes false after a load.
        loader.noteEditor.saveItems(loader.noteEditor.attachments, true);
    }
}
