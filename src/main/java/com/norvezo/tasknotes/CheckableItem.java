/*
 * Holds one list entry with a checked flag, three text parts and an optional note, and orders
 * entries by a key built from the three text parts. The constructor trims each part through
 * Utility.trimSpannable, but the setters store their argument as given. getNumericValue hands the
 * trimmed tertiary and secondary strings to Utility.parseAmount.
 */
package com.norvezo.tasknotes;

import android.text.SpannableStringBuilder;

public class CheckableItem implements Comparable {
    private boolean checked;
    private SpannableStringBuilder note;
    private SpannableStringBuilder primaryText;
    private SpannableStringBuilder secondaryText;
    private SpannableStringBuilder tertiaryText;


    public CheckableItem(SpannableStringBuilder primaryText2, boolean checked2, SpannableStringBuilder secondaryText2, SpannableStringBuilder tertiaryText2) {
        this.checked = checked2;
        this.primaryText = Utility.trimSpannable(primaryText2);
        this.secondaryText = Utility.trimSpannable(secondaryText2);
        this.tertiaryText = Utility.trimSpannable(tertiaryText2);
    }

    /**
     * Joins the three parts with single spaces and uppercases the result, so parts "Milk", "2" and
     * "l" give "MILK 2 L". A null part appears as "NULL", because String.format prints null as
     * "null".
     */
    private String getSortKey() {
        return String.format("%s %s %s", new Object[]{this.primaryText, this.secondaryText, this.tertiaryText}).toUpperCase();
    }

    /**
     * If other is null, or building either key throws, the two items compare as equal.
     */
    public int compareSortKey(CheckableItem other) {
        try {
            return getSortKey().compareTo(other.getSortKey());
        } catch (Exception unused) {
            return 0;
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public SpannableStringBuilder getTertiaryText() {
        return this.tertiaryText;
    }


    /**
     * The cast sits outside the try in compareSortKey, so an argument that is not a CheckableItem
     * throws ClassCastException instead of returning 0.
     */
    @Override
    public int compareTo(Object other) {
        return compareSortKey((CheckableItem) other);
    }

    public SpannableStringBuilder getPrimaryText() {
        return primaryText;
    }

    public SpannableStringBuilder getNote() {
        return note;
    }

    public SpannableStringBuilder getSecondaryText() {
        return secondaryText;
    }

    public Double getNumericValue() {
        return Utility.parseAmount(this.tertiaryText.toString().trim(), this.secondaryText.toString().trim());
    }


    public void setChecked(boolean checked2) {
        this.checked = checked2;
    }

    public void setTertiaryText(SpannableStringBuilder text) {
        this.tertiaryText = text;
    }

    public void setPrimaryText(SpannableStringBuilder text) {
        this.primaryText = text;
    }

    public void setNote(SpannableStringBuilder note) {
        this.note = note;
    }

    public void setSecondaryText(SpannableStringBuilder text) {
        this.secondaryText = text;
    }
}
