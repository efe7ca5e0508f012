/*
 * Signals that an operation has started, or passes the exception that stopped it.
 */
package app.sync.callback;

public interface StartErrorCallback {
    void onStart();

    void onError(Exception error);
}
