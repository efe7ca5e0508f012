package com.norvezo.tasknotes;

/**
 * Scrolls the screen that holds a list while a row is dragged over it: startScroll gets the
 * hovered row's top within the list, stopScroll ends the scrolling.
 */
public interface AutoScroller {
    void startScroll(int rowTop);

    void stopScroll();
}
