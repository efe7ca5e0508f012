/*
 * Callback notified with an integer progress value.
 */
package dialog;

public interface ProgressListener
{
    void onProgress(int nProgress);
}
