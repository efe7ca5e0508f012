/*
 * Handles a click on the delete icon in the tag edit dialog. It looks up the tag at the stored
 * position and refuses removal if any note still links to it. Otherwise it asks for confirmation
 * through ConfirmDeleteClickListener or CancelClickListener, which read this object's fields.
 */
package com.norvezo.tasknotes;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import dialog.TaskDialog;

class DeleteTagClickListener implements View.OnClickListener {
    final TagsAdapter adapter;
    final int position;
    /**
     * The edit dialog, not the confirmation alert; the confirm handler dismisses it after removing
     * the tag.
     */
    final TaskDialog dialog;

    DeleteTagClickListener(TagsAdapter adapter, int position, TaskDialog dialog) {
        this.adapter = adapter;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            TaskNotesDatabase.TagRecord tag = (TaskNotesDatabase.TagRecord) adapter.tags.get(position);

            // check if the tag is used in any notes
            ArrayList noteUids = adapter.db.new NoteTag().getNoteUidsByTag(tag.uid);

            // a tag that is still in use is not removed, show a message instead
            if (noteUids != null && noteUids.size() > 0) {
                // Only a non-null, non-empty uid list blocks deletion; a null result counts as
                // unused.
                Utility.showAlertDialog(adapter.activity, adapter.activity.getString(R.string.toast_tag_not_removed), adapter.activity.getString(R.string.toast_tag_has_associated));
            } else {

                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(adapter.activity);
                // Not cancelable, so only Yes or Cancel closes the confirmation.
                builder.setCancelable(false);
                builder.setTitle(String.format("%s?", adapter.activity.getString(R.string.delete)))
                        .setMessage(tag.name)
                        .setPositiveButton(adapter.activity.getString(R.string.yes), new ConfirmDeleteClickListener(DeleteTagClickListener.this, tag))
                        .setNegativeButton(adapter.activity.getString(R.string.cancel), new CancelClickListener(DeleteTagClickListener.this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        catch (Exception ex) {
            // Any failure, such as a position outside the list or a database error, is shown as an
            // alert with the exception text.
            Utility.showAlertDialog(adapter.activity, adapter.activity.getString(R.string.toast_tag_not_removed), ex.toString());
        }
    }
}
