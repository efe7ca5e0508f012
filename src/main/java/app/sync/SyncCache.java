/*
 * Holds an initially empty raw HashMap, which SyncManager passes to attachment downloads, along
 * with the application context.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;

public class SyncCache {
    public HashMap entries = null;
    private Context context;

    public SyncCache(Context context) {
        this.context = context.getApplicationContext();
        entries = new HashMap();
    }
}
