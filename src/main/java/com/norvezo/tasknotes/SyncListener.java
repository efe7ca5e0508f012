/*
 * Callback contract for sync work; most callbacks take an int action code, and onItems also passes
 * items, a group and a path.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;

public interface SyncListener {

    void onStart(int action);

    void onSuccess(int action);

    void onError(int action);

    void onItems(ArrayList driveItems, final com.norvezo.tasknotes.TaskNotesDatabase.GroupRow groupItem, int action, String localBackupFilePath, int notificationId);

    void onMessage(String msg);

    void onSelect(int action);

    void onDone();
}
