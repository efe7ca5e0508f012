/*
 * Holds one tracked item's row, key, name and group, with a synced flag that starts false.
 */
package app.sync.tracking;

public class ItemRecord {
    public int rowId;
    public int key;
    public String name;
    public String group;
    public boolean synced;

    public ItemRecord(int rowId, int key, String name, String group) {
        this.rowId = rowId;
        this.key = key;
        this.name = name;
        this.group = group;
        synced = false;
    }
}
