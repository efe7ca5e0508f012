/*
 * Receives sync log entries of a given log type, either with a unique id, with an id plus a count,
 * or as a bare message.
 */
package app.sync.callback;

import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;

public interface SyncBroadcastLogCallback {

    void onLog(SyncBroadcastLogType logType, int uniqueId, String message);

    void onLogCounted(SyncBroadcastLogType logType, int uniqueId, int count, String message);

    void onLogMessage(SyncBroadcastLogType logType, String message);
}
