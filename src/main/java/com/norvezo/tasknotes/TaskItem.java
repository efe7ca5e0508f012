/*
 * Holds one task line with its text, a checked flag and an optional note, and orders tasks by
 * their text with case ignored through uppercasing. The constructor trims the text through
 * Utility.trimSpannable, but setText stores its argument as given.
 */
package com.norvezo.tasknotes;

import android.text.SpannableStringBuilder;

public class TaskItem implements Comparable {
    private boolean checked;
    private SpannableStringBuilder note;
    private SpannableStringBuilder text;


    public TaskItem(SpannableStringBuilder text2, boolean checked2) {
        this.checked = checked2;
        this.text = Utility.trimSpannable(text2);
    }

    /**
     * Uppercasing makes "apple" and "Apple" equal. A null text throws here, and compareSortKey
     * then returns 0.
     */
    private String getSortKey() {
        return this.text.toString().toUpperCase();
    }

    public int compareSortKey(TaskItem other) {
        try {
            return getSortKey().compareTo(other.getSortKey());
        } catch (Exception unused) {
            return 0;
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public SpannableStringBuilder getText() {
        return this.text;
    }


    @Override
    public int compareTo(Object other) {
        return compareSortKey((TaskItem) other);
    }

    public SpannableStringBuilder getNote() {
        return note;
    }

    public void setChecked(boolean checked2) {
        this.checked = checked2;
    }

    public void setText(SpannableStringBuilder text2) {
        this.text = text2;
    }

    public void setNote(SpannableStringBuilder text) {
        this.note = text;
    }
}
