/*
 * Gson-mapped record of one underline span: a span type id and the start and end positions it
 * covers.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityUnderlineSpan {
    @SerializedName("spanTypeId")
    public int spanTypeId;
    @SerializedName("start")
    public int start;
    @SerializedName("end")
    public int end;
}
