/*
 * Single-method callback interface whose onComplete takes no arguments and returns nothing.
 */
package com.norvezo.tasknotes;

public interface Callback {
    void onComplete();
}
