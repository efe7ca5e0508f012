/*
 * Tables that take part in sync, with one constant per table.
 */
package com.norvezo.tasknotes.sync.enums;

public enum SyncTableType {

    Note,
    Attachment,
    Reminder,
    Group,
    Tag,
    DeletedRow,
    NoteTag,
    Setting,

    SpeechTemplate
}
