/*
 * Receives a finished list whose elements are untyped.
 */
package app.sync.callback;

import java.util.List;

public interface ListCallback {
    void onListReady(List list);
}
