/*
 * Notified by the tags adapter after a tag is deleted or saved.
 */
package com.norvezo.tasknotes;

public interface TagChangeListener {
    void onTagRemoved();
    void onTagChanged();
}
