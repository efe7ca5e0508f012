/*
 * Handles the Cancel button of the delete prompt. It does nothing, so the rule and the edit dialog
 * stay as they were.
 */
package com.norvezo.tasknotes;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    CancelDeleteListener(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
