package callbacks;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told after an attachment row was saved for a task of a note.
 */
public interface OnTaskAttachListener {
    void onTaskAttached(RecyclerView recyclerView, Integer noteId, String noteUid, Integer taskLevel,
                        String parentTaskUid, boolean saved, long attachmentId);
}
