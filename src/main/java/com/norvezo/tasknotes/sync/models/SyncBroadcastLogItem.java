/*
 * Parcelable log entry that the sync service puts into local broadcast intents under the
 * logItemKey extra, so receivers can read the step type, message and progress counts. Three
 * constructors fill the type and message, and optionally the count and total. writeToParcel and
 * the Parcel constructor move the same six fields in the same order, which keeps items intact when
 * they are rebuilt from a parcel.
 */
package com.norvezo.tasknotes.sync.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;

public class SyncBroadcastLogItem implements Parcelable {

    private SyncBroadcastLogType type;
    private String subtitle;
    private String message;
    private int count = 0; // zero by default
    /**
     * Zero unless the four-argument constructor supplies it, so receivers see 0 for items without
     * a total.
     */
    private int total;
    private int extraValue;

    public SyncBroadcastLogItem(SyncBroadcastLogType type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public SyncBroadcastLogType getType() {
        return type;
    }

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would put values into the wrong fields. The enum type travels through Java serialization,
     * which enums support.
     */
    protected SyncBroadcastLogItem(Parcel in) {
        type = (SyncBroadcastLogType) in.readSerializable();
        subtitle = in.readString();
        message = in.readString();
        count = in.readInt();
        total = in.readInt();
        extraValue= in.readInt();
    }

    /**
     * Required by Parcelable so the platform can recreate single items and arrays from a parcel.
     */
    public static final Creator<SyncBroadcastLogItem> CREATOR = new Creator<SyncBroadcastLogItem>() {
        @Override
        public SyncBroadcastLogItem createFromParcel(Parcel in) {
            return new SyncBroadcastLogItem(in);
        }

        @Override
        public SyncBroadcastLogItem[] newArray(int size) {
            return new SyncBroadcastLogItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor relies on.
        dest.writeSerializable(type);
        dest.writeString(subtitle);
        dest.writeString(message);
        dest.writeInt(count);
        dest.writeInt(total);
        dest.writeInt(extraValue);
    }

    /**
     * Used for step logs that have a count; total stays 0.
     */
    public SyncBroadcastLogItem(SyncBroadcastLogType type, int count, String message) {
        this.type = type;
        this.message = message;
        this.count = count;
    }

    /**
     * Used for counted progress: a step at 3 of 10 gives count 3 and total 10.
     */
    public SyncBroadcastLogItem(SyncBroadcastLogType type, int count, int total, String message) {
        this.type = type;
        this.message = message;
        this.total = total;
        this.count = count;
    }
}
