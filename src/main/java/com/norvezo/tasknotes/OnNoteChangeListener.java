/*
 * Contract for reporting one changed note, or a list of changed notes, together with the change
 * type.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;

public interface OnNoteChangeListener {
	void onNoteChanged(TaskNotesDatabase.Note note, LoadNotesHelper.NoteChangeType changeType);
	void onNotesChanged(ArrayList list, LoadNotesHelper.NoteChangeType changeType);
}
