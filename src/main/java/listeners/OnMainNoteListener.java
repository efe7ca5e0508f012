package listeners;

/**
 * Told when the main note changed, for instance by a new attachment.
 */
public interface OnMainNoteListener {
    void onMainNoteChanged(boolean changed);
}
