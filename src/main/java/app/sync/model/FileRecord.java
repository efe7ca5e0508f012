/*
 * Mutable pairing of a Drive API File with its local attachment record, an isNew Boolean that can
 * be null, and an attempts count.
 */
package app.sync.model;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.google.api.services.drive.model.File;

public class FileRecord {
    public File file;
    public TaskNotesDatabase.AttachmentRecord entity;
    public Boolean isNew;
    public int attempts;

    public FileRecord(File file, TaskNotesDatabase.AttachmentRecord entity, Boolean isNew, int attempts) {
        this.file = file;
        this.entity = entity;
        this.isNew = isNew;
        this.attempts = attempts;
    }
}
