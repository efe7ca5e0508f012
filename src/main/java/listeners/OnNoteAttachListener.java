package listeners;

/**
 * Told that an attachment to the main note is about to be made.
 */
public interface OnNoteAttachListener {
    void onNoteAttach();
}
