/*
 * Plain holder pairing an untyped list with an int position; both fields are public and mutable.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;

public class NoteAttachments {
    public ArrayList items;
    public int position;

    public NoteAttachments(ArrayList items, int position) {
        this.items = items;
        this.position = position;
    }
}
