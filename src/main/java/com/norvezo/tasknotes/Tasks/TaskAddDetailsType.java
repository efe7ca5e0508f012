/*
 * Four constants naming what can be added to a task.
 */
package com.norvezo.tasknotes.Tasks;

public enum TaskAddDetailsType {
    AddTaskReminder,
    AddTaskAttachment,
    AddTaskDetails,
    AddSubTask
}
