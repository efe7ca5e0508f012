/*
 * Mutable holder for nine note fields. All of them are wrapper or reference types, so a missing
 * value stays null instead of defaulting to zero.
 */
package app.sync.model;

import com.norvezo.tasknotes.TaskNotesDatabase;

import java.util.Date;

public class NoteRecord {
    public String name;
    public Integer priority;
    public Date dueDate;
    public Long reminderId;
    public Date completedDate;
    public Integer status;
    public Integer flags;
    public Integer colorIndex;
    public Integer sortIndex;

    public NoteRecord(String name, Integer priority, Date dueDate, Long reminderId, Date completedDate, Integer status, Integer flags, Integer colorIndex, Integer sortIndex) {
        this.name = name;
        this.priority = priority;
        this.dueDate = dueDate;
        this.reminderId = reminderId;
        this.completedDate = completedDate;
        this.status = status;
        this.flags = flags;
        this.colorIndex = colorIndex;
        this.sortIndex = sortIndex;
    }

    /**
     * Arguments follow the constructor's order, so each source field lands in the parameter at the
     * same position, for example attachmentUriFull in name and fileUriGenerated in sortIndex.
     * Reordering either list remaps any fields whose types match without a compile error.
     */
    public static NoteRecord fromEntity(TaskNotesDatabase.AttachmentRecord note) {
        return new NoteRecord(
                note.attachmentUriFull,
                note.attachmentAvailable,
                note.fileLastUpdatedUtc,
                note.attachmentSize,
                note.createdBySyncUtc,
                note.uploadErrorFlag,
                note.uploadPending,
                note.downloadPending,
                note.fileUriGenerated);
    }
}
