/*
 * Enumerates the two kinds of attachment row: a main-note row and a task row.
 */
package com.norvezo.tasknotes.Attachments.enums;

public enum AttachmentRowType {
    MainNoteAttachment,
    TaskAttachment
}
