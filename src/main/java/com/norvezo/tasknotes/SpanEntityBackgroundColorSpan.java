/*
 * Gson-mapped record of a background color span: type id, color value, and start and end
 * positions, under the annotated JSON keys.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityBackgroundColorSpan {

    @SerializedName("spanTypeId")
    public int spanTypeId;

    @SerializedName("BackgroundColor")
    public int BackgroundColor;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

}
