/*
 * Holds an int array and a position, unset as null and -1.
 */
package com.norvezo.tasknotes;

public class ArrayCursor {
    public int[] ids = null;
    public int position = -1;
}
