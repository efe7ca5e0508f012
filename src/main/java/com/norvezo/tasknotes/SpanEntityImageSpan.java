/*
 * Gson-mapped record of an image span, holding its uri as a string and its start and end
 * positions.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

public class SpanEntityImageSpan {

    @SerializedName("uriString")
    public String uriString;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

}
