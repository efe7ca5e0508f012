/*
 * Holds one folder's subfolder list and note list together; NoteExpandableAdapter reads them as
 * one child range with subfolders first.
 */
package gardelor;

import java.util.List;

public class FolderContents {
    private final List subFolders;
    private final List notes;

    public FolderContents(List subFolders, List notes) {
        this.subFolders = subFolders;
        this.notes = notes;
    }

    public List getSubFolders() {
        return subFolders;
    }

    public List getNotes() {
        return notes;
    }
}
