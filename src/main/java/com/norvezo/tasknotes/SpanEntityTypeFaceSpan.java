/*
 * Gson-mapped record of one typeface span: a span type id, a font name string, and start and end
 * positions.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityTypeFaceSpan {
    @SerializedName("spanTypeId")
    public int spanTypeId;
    @SerializedName("fontName")
    public String fontName;
    @SerializedName("start")
    public int start;
    @SerializedName("end")
    public int end;
}
