package listeners;

/**
 * Told when the main note's row changes state.
 */
public interface OnNoteRowListener {
    void onNoteRowChanged(boolean changed);
}
