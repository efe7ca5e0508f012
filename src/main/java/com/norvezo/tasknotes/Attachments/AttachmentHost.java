package com.norvezo.tasknotes.Attachments;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.TaskNotesDatabase;

/**
 * The screen an attachment helper works for: its activity and its database.
 */
public interface AttachmentHost {
    AppCompatActivity getHostActivity();

    TaskNotesDatabase getNoteDatabase();
}
