/*
 * Mutable record with nullable remote id, title, version and checksum, a children list that starts
 * empty, and a modified time.
 */
package app.sync.model;

import java.util.ArrayList;

public class SyncRecord {
    public String remoteId = null;
    public String title = null;
    public Integer version = null;
    public String checksum = null;
    public ArrayList children = new ArrayList<>();
    public long modifiedTime;

}
