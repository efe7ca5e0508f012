/*
 * Holds a width, height and scale, each -1 until set.
 */
package com.norvezo.tasknotes;

public class ImageSize {
    public int width = -1;
    public int height = -1;
    public float scale = -1;
}
