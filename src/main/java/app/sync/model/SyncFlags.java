/*
 * Mutable holder of the enabled and forced switches and a token string, passed to
 * SyncFailureListener.onResult.
 */
package app.sync.model;

public class SyncFlags {
    public boolean isEnabled;
    public boolean isForced;
    public String token;

    public SyncFlags(boolean isEnabled, boolean isForced, String token) {
        this.isEnabled = isEnabled;
        this.isForced = isForced;
        this.token = token;
    }
}
