/*
 * Callback for a click on an item, given the clicked view and its position.
 */
package com.norvezo.tasknotes;

import android.view.View;

interface ItemMenuListener {
    void onItemClick(View v, int position);
}
