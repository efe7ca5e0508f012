package com.norvezo.tasknotes;

public class MenuEntry { /** A menu entry with an icon, title, key and order. */
    int iconRes;
    int order;
    String key;
    CharSequence title;

    /**
     * Values are stored as given. Nothing here sorts by order or validates them.
     */
    public MenuEntry(int iconRes, CharSequence title, String key, int order) {
        this.iconRes = iconRes;
        this.title = title;
        this.order = order;
        this.key = key;
    }

}
