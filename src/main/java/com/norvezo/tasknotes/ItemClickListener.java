/*
 * Callback receiving a clicked view and its list position.
 */
package com.norvezo.tasknotes;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
