/*
 * Notified when an entry is logged or updated, with isRemote marking it remote or local, and of
 * free-text messages.
 */
package app.sync.callback;

public interface SyncLogCallback {

    void onEntryLogged(boolean isRemote, String logUid, String projectUid, String name);

    void onEntryUpdated(boolean isRemote, String logUid, String name, String message);

    void onMessage(String message);
}
