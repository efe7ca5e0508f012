/*
 * Toggles a note's collapsed flag when its expand button is clicked: a value of 1 becomes 0 and
 * any other value becomes 1. It updates the row's expand icon and expand area at once. It also
 * posts a NotifyRunnable to the adapter's handler, so the row is later rebound at the position
 * captured when this listener was created.
 */
package com.norvezo.tasknotes;

import android.view.View;

class CheckToggleListener implements View.OnClickListener {

    final FullViewAdapter adapter;
    final TaskNotesDatabase.Note note;
    final int position;
    final FullViewAdapter.NoteViewHolder holder;

    CheckToggleListener(FullViewAdapter adapter, TaskNotesDatabase.Note note, int position, FullViewAdapter.NoteViewHolder holder) {
        this.adapter = adapter;
        this.note = note;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (note.collapsed == 1) {
            note.collapsed = 0;
        } else {
            note.collapsed = 1;
        }
        note.updateSyncedTimestamp();
        adapter.handler.post(new NotifyRunnable(this));
        if (note.collapsed == 1) {
            holder.expandButton.setImageResource(R.drawable.expand_more);
            holder.expandArea.setVisibility(View.GONE);
        } else {
            holder.expandButton.setImageResource(R.drawable.expand_less);
            holder.expandArea.setVisibility(View.VISIBLE);
        }
    }
}
