/*
 * Mutable holder for synced, updated and created times as longs. Each starts at 0 and changes only
 * through its setter, with no unit or check applied.
 */
package com.norvezo.tasknotes;

public class TimestampRecord {
    /**
     * A <code>TimestampRecord</code> object contains created, updated, and synced dates.
     */
    private long syncedAt = 0;
    private long updatedAt = 0;
    private long createdAt = 0;

    public TimestampRecord() {

    }

    public long getSyncedAt() {
        return syncedAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setSyncedAt(long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }


}
