package diff;

import androidx.recyclerview.widget.DiffUtil;

import com.norvezo.tasknotes.TaskNotesDatabase;

/**
 * Tells the list adapters' differs which notes are the same row (same id) and which rows need
 * rebinding (any stored field changed, Note.equals).
 */
public class NoteDiffCallback extends DiffUtil.ItemCallback<TaskNotesDatabase.Note> {
    public static final NoteDiffCallback INSTANCE = new NoteDiffCallback();

    @Override
    public boolean areItemsTheSame(TaskNotesDatabase.Note oldNote, TaskNotesDatabase.Note newNote) {
        return oldNote.id.equals(newNote.id);
    }

    @Override
    public boolean areContentsTheSame(TaskNotesDatabase.Note oldNote, TaskNotesDatabase.Note newNote) {
        return oldNote.equals(newNote);
    }
}
