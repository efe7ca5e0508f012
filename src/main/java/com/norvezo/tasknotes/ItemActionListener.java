/*
 * Callbacks that a row raises for check toggles, deletion, dragging and editing, each with a
 * position.
 */
package com.norvezo.tasknotes;

import android.view.View;

public interface ItemActionListener {
    void onCheckChanged(View view, int i);

    void onDelete(View view, int i);

    void onDragEnd(View view, int i);

    void onDragStart(View view, int i);

    void onEdit(View view, int i);
}
