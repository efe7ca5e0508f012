/*
 * Gson-mapped record of a foreground color span: type id, color value, and start and end
 * positions, under the annotated JSON keys.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityForegroundColorSpan {

    @SerializedName("spanTypeId")
    public int spanTypeId;

    @SerializedName("ForegroundColor")
    public int ForegroundColor;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

}
