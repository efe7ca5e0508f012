/*
 * Opens a confirmation prompt when the delete icon in the edit dialog is tapped. It carries the
 * adapter, row position and edit dialog to ConfirmDeleteListener and CancelDeleteListener, which
 * read them back through its fields.
 */
package com.norvezo.tasknotes;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.TaskDialog;

class DeleteClickListener implements View.OnClickListener {
    final AutoReplaceAdapter adapter;
    final int position;
    final TaskDialog dialog;

    DeleteClickListener(final AutoReplaceAdapter adapter, final int position, final TaskDialog dialog) {
        this.adapter = adapter;
        this.position = position;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        // Any failure while building or showing the prompt is swallowed, leaving the edit dialog
        // open.
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(adapter.activity);
            // Back or an outside tap cannot close the prompt, so one of the two buttons must be
            // chosen.
            builder.setCancelable(false);
            // The title is the delete string followed by "?".
            builder.setTitle(String.format("%s?", adapter.activity.getString(R.string.delete))).setPositiveButton(adapter.activity.getString(R.string.delete2), new ConfirmDeleteListener(this)).setNegativeButton(adapter.activity.getString(R.string.cancel), new CancelDeleteListener(this));
            builder.create().show();
        } catch (Exception ignored) {
        }
    }
}
