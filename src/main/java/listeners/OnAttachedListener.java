package listeners;

/**
 * Told after an attachment row was saved for a note.
 */
public interface OnAttachedListener {
    void onAttached(Integer noteId, boolean saved, long attachmentId, boolean reload);
}
