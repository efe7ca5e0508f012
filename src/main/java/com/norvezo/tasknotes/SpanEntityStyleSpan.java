/*
 * Gson-mapped record of one style span: a span type id, a style id, and start and end positions.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityStyleSpan {
    @SerializedName("spanTypeId")
    public int spanTypeId;
    @SerializedName("styleId")
    public int styleId;
    @SerializedName("start")
    public int start;
    @SerializedName("end")
    public int end;
}
