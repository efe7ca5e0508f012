/*
 * Five constants naming task changes: checked changes, additions, edits, deletions.
 */
package com.norvezo.tasknotes.Tasks;

public enum TaskDependencyType {
    CheckedChange,
    CheckedChange_ChildMoved,
    TaskAdded,
    TaskModified,
    TaskDeleted
}
