/*
 * Reports completion with a success flag, or failure through an exception.
 */
package app.sync.callback;

public interface ResultCallback {
    void onComplete(boolean success);

    void onError(Exception error);
}
