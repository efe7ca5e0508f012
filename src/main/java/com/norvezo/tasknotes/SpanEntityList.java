/*
 * Holds the rich-text formatting spans in a form Gson can read and write as JSON, with one list
 * per kind of span: style, underline, strikethrough, superscript, subscript, foreground color,
 * background color, typeface and absolute size. Each list starts empty. hasSpans reports whether
 * any list holds at least one entry.
 */
package com.norvezo.tasknotes;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SpanEntityList {
    /**
     * The first five JSON keys start with an upper-case letter and the last four with a lower-case
     * one; each key must match the stored JSON exactly. If a key does not match, Gson leaves that
     * list as it was initialized here.
     */
    @SerializedName("SpanEntityStyleSpanList")
    public List<SpanEntityStyleSpan> SpanEntityStyleSpanList=new ArrayList();
    @SerializedName("SpanEntityUnderlineSpanList")
    public List<SpanEntityUnderlineSpan> SpanEntityUnderlineSpanList=new ArrayList();
    @SerializedName("SpanEntityStrikethroughSpanList")
    public List<SpanEntityStrikethroughSpan> SpanEntityStrikethroughSpanList=new ArrayList();
    @SerializedName("SpanEntitySuperscriptSpanList")
    public List<SpanEntitySuperscriptSpan> SpanEntitySuperscriptSpanList=new ArrayList();
    @SerializedName("SpanEntitySubscriptSpanList")
    public List<SpanEntitySubscriptSpan> SpanEntitySubscriptSpanList=new ArrayList();
    @SerializedName("spanEntityForegroundColorSpanList")
    public List<SpanEntityForegroundColorSpan> spanEntityForegroundColorSpanList=new ArrayList();
    @SerializedName("spanEntityBackgroundColorSpanList")
    public List<SpanEntityBackgroundColorSpan> spanEntityBackgroundColorSpanList=new ArrayList();
    @SerializedName("spanEntityTypeFaceSpanList")
    public List<SpanEntityTypeFaceSpan> spanEntityTypeFaceSpanList=new ArrayList();
    @SerializedName("spanEntityAbsoluteSizeSpanList")
    public List<SpanEntityAbsoluteSizeSpan> spanEntityAbsoluteSizeSpanList=new ArrayList();

    /**
     * Checks the nine lists in field order and returns true at the first one that is non-null and
     * non-empty; null lists are skipped. For example, if only the absolute size list holds one
     * entry, eight checks fail and the ninth returns true. The result is false when every list is
     * null or empty, or when any exception is thrown during the checks.
     */
    public boolean hasSpans() {
        try {
            if (SpanEntityStyleSpanList != null) {
                if (SpanEntityStyleSpanList.size() > 0) return true;
            }
            if (SpanEntityUnderlineSpanList != null) {
                if (SpanEntityUnderlineSpanList.size() > 0) return true;
            }
            if (SpanEntityStrikethroughSpanList != null) {
                if (SpanEntityStrikethroughSpanList.size() > 0) return true;
            }
            if (SpanEntitySuperscriptSpanList != null) {
                if (SpanEntitySuperscriptSpanList.size() > 0) return true;
            }
            if (SpanEntitySubscriptSpanList != null) {
                if (SpanEntitySubscriptSpanList.size() > 0) return true;
            }
            if (spanEntityForegroundColorSpanList != null) {
                if (spanEntityForegroundColorSpanList.size() > 0) return true;
            }
            if (spanEntityBackgroundColorSpanList != null) {
                if (spanEntityBackgroundColorSpanList.size() > 0) return true;
            }
            if (spanEntityTypeFaceSpanList != null) {
                if (spanEntityTypeFaceSpanList.size() > 0) return true;
            }
            if (spanEntityAbsoluteSizeSpanList != null) {
                if (spanEntityAbsoluteSizeSpanList.size() > 0) return true;
            }
        }catch (Exception ex){
        }
        return false;
    }
}
