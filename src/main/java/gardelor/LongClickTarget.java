/*
 * Bundles a folder row and its note list so a long click can pass both to the activity's menus.
 */
package gardelor;

import com.norvezo.tasknotes.TaskNotesDatabase;

import java.util.List;

public class LongClickTarget {
    public TaskNotesDatabase.GroupRow folder;
    public List items;

    public LongClickTarget(TaskNotesDatabase.GroupRow folder, List items) {
        this.folder = folder;
        this.items=items;
    }
}
