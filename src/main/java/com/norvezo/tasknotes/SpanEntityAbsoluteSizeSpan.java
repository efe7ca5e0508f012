/*
 * Gson-mapped record of an absolute text size span: its type id, size, dip flag, and start and end
 * positions under the annotated JSON keys.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityAbsoluteSizeSpan {

    @SerializedName("spanTypeId")
    public int spanTypeId;

    @SerializedName("size")
    public int size;

    @SerializedName("dip")
    public boolean dip;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

}
