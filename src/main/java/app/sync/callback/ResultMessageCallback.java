/*
 * Reports completion with a success flag and an error message string, or an exception.
 */
package app.sync.callback;

public interface ResultMessageCallback {
    void onComplete(boolean success, String error);

    void onError(Exception error);
}
