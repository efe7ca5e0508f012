/*
 * Handles the confirming button of the delete prompt. It deletes the rule at the stored position
 * from storage and from the adapter's list, updates the display and closes the edit dialog.
 */
package com.norvezo.tasknotes;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    ConfirmDeleteListener(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The record is read before remove, because removing shifts every later entry down one
        // place.
        TaskNotesDatabase.SpeechTemplateRecord rule = (TaskNotesDatabase.SpeechTemplateRecord) this.listener.adapter.items.get(this.listener.position);
        rule.delete2(rule.id);
        this.listener.adapter.items.remove(this.listener.position);
        this.listener.adapter.notifyItemRemoved(this.listener.position);
        this.listener.dialog.dismiss();
    }
}
