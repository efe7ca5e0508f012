/*
 * Plain holder for sync identity fields, mapped by Gson through SerializedName keys that match the
 * field names exactly. All fields are public reference types. Any field stays null after parsing
 * if its key is absent, and that includes the boxed LastSyncEnded.
 */
package com.norvezo.tasknotes.sync.identification;

import com.google.gson.annotations.SerializedName;

public class SyncIdentification {
    @SerializedName("SyncGlobalID")
    public String SyncGlobalID;

    @SerializedName("LastSyncEnded")
    public Boolean LastSyncEnded;

    @SerializedName("LastSyncDateTimeStart")
    public String LastSyncDateTimeStart;

    @SerializedName("LastSyncDateTimeEnd")
    public String LastSyncDateTimeEnd;

    @SerializedName("LastSyncDateTimeUpdated")
    public String LastSyncDateTimeUpdated;

    @SerializedName("LastSyncDeviceID")
    public String LastSyncDeviceID;
}
