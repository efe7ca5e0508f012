/*
 * Callbacks for selection start, per-position selection, selection end and item moves.
 */
package com.norvezo.tasknotes;

public interface NoteActionListener {
    void onSelectionStarted();
    void onItemSelected(int position);
    void onSelectionEnded();
    void onItemMoved(int fromPosition, int toPosition);
}
