/*
 * Signals that a step has started, been cancelled or finished.
 */
package app.sync.callback;

public interface SyncStepCallback {

    void onStart();

    void onCancel();

    void onFinish();
}
