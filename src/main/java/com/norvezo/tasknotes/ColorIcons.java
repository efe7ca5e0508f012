/*
 * Supplies the fixed note colour palette and maps each palette colour to a badge drawable,
 * choosing a dark or light variant from the isDark flag.
 */
package com.norvezo.tasknotes;

public abstract class ColorIcons {
    /**
     * Builds a new array on each call; its first colour has no case below and is handled by
     * iconResource's default branch.
     */
    public static int[] colorPalette() {
        return new int[] { 0xFFFEEF8B, 0xFFFE888B, 0xFF88FEB4, 0xFF88B1FE, 0xFF8BEEFE, 0xFFFE8BF8, 0xFFC98BFE, 0xFFFEC088 };
    }
    // Badge drawable for a palette colour; unknown colours get the first palette colour's badge
    public static int iconResource(int color, boolean isDark) {
        switch(color) {
            case 0xFF88B1FE: return isDark ? 2131231544 : 2131231122;
            case 0xFF88FEB4: return isDark ? 2131231546 : 2131231124;
            case 0xFF8BEEFE: return isDark ? 2131231545 : 2131231123;
            case 0xFFC98BFE: return isDark ? 2131231549 : 2131231127;
            case 0xFFFE888B: return isDark ? 2131231550 : 2131231128;
            case 0xFFFE8BF8: return isDark ? 2131231548 : 2131231126;
            case 0xFFFEC088: return isDark ? 2131231547 : 2131231125;
            default: return isDark ? 2131231543 : 2131231121;
        }
    }
}
