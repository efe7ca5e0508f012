/*
 * Mutable holder for a note's state, with public fields and defaults so callers set only what they
 * need; result records whether the update ended in ERROR or stayed NONE.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;

public class UpdateNotesData {
    public String title;
    public boolean isPinned = false;
    public int colorIndex = 0;
    public String content = "";

    public boolean isArchived = false;
    public boolean isDeleted = false;

    public int priority = 0;
    public TaskListAdapter2 reminder;
    public TaskListAdapter3 repeatRule;

    public TaskNotesDatabase.Note attachment;

    public int sortOrder = 0;
    public int checklistCount = 0;
    public int attachmentCount = 0;
    public int reminderCount = 0;
    public int tagCount = 0;
    public int version = 0;
    public int revision = 0;
    public int notificationId = -1;
    public int textColor = Color.BLACK;
    public String fontFamily = "roboto_regular";
    public int fontSize = 18;
    public int maxLines = 1;
    public boolean isLocked = false;

    public ResultFlags result = ResultFlags.NONE;
    /**
     * Empty constructor: every field keeps its initializer default, and title, reminder,
     * repeatRule and attachment start as null.
     */
    public UpdateNotesData(){

    }

    public enum ResultFlags {
        NONE,
        ERROR
    }
}
