package com.norvezo.tasknotes;

import android.content.DialogInterface;

/**
 * Runs on confirm. It deletes the record, drops the row, tells the listener and closes the edit
 * dialog.
 */
class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    final DeleteTagClickListener deleteListener;
    final TaskNotesDatabase.TagRecord tag;

    ConfirmDeleteClickListener(DeleteTagClickListener deleteTagClickListener, TaskNotesDatabase.TagRecord tag) {
        this.deleteListener = deleteTagClickListener;
        this.tag = tag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // mark the tag as deleted
        tag.delete3(tag.id);

        // remove the item from the dataset
        deleteListener.adapter.tags.remove(deleteListener.position);

        // notify the adapter about the removed item
        deleteListener.adapter.notifyItemRemoved(deleteListener.position );

        if (deleteListener.adapter.changeListener != null) {
            deleteListener.adapter.changeListener.onTagRemoved();
        }

        // close the dialog
        deleteListener.dialog.dismiss();
    }
}
