/*
 * Plain mutable holder pairing an item's name with its selected flag.
 */
package com.norvezo.tasknotes;

public class ListItemState {

    public String name;
    public boolean selected;

}
