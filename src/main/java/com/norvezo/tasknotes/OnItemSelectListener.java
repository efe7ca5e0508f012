package com.norvezo.tasknotes;

/**
 * Callback for a selection reported either by index or by name.
 */
public interface OnItemSelectListener {

    /**
     * Called when an item is selected by index.
     *
     * @param index the index of the selected item
     */
    public abstract void onIndexSelected(int index);

    /**
     * Called when an item is selected by name.
     *
     * @param name the name of the selected item
     */
    public abstract void onNameSelected(String name);
}
