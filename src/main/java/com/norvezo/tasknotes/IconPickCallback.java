package com.norvezo.tasknotes;

/**
 * Hands the index of the icon picked in IconTabbedDialogFragment to the screen that opened it.
 */
public interface IconPickCallback {
    void onIconPicked(int icon);
}
