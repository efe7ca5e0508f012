/*
 * Keeps recently used colors, newest first, as one comma-separated string in the first Settings2
 * row, capped at 26 entries. saveColorToHistory formats an int color and hands it to
 * addRecentColor, which validates, skips duplicates, prepends, trims the list, saves the row and
 * refreshes Utility.currentSettings. getRecentColors reads the same string back. Failures go to
 * Utility.handleException instead of being thrown.
 */
package com.norvezo.tasknotes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ColorHistory {

    public static void saveColorToHistory(int color) {
        try {
            // The mask drops the alpha byte and %06X zero-pads, so 0xFF3366CC becomes "#3366CC"
            // and 0xFF0000FF becomes "#0000FF".
            String recentColor = String.format("#%06X", (0xFFFFFF & color)).toUpperCase();
            addRecentColor(recentColor);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
    
    public static int[] getPaletteColors(Context context) {
        int[] colors = context.getResources().getIntArray(R.array.rainbow);
        return colors;
    }

    public static String[] getRecentColors() {
        String[] recentColors = new String[0];
        try {
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();
            // An empty Settings2 table makes get(0) throw; the catch then falls through to return
            // the empty array.
            TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
            if (settings != null && settings.recentColorsCsv != null && settings.recentColorsCsv.trim().length() > 0) {
                recentColors = settings.recentColorsCsv.split(",");
                if (recentColors.length > 26) {
                    recentColors = Arrays.copyOf(recentColors, 26);
                }
            }
            return recentColors;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return recentColors;
    }

    public static void addRecentColor(String color) {
        try {
            String colorVal = color;
            if (colorVal == null || colorVal.trim().length() == 0 || !colorVal.contains("#")) {
                return;
            }
            colorVal = colorVal.trim().toUpperCase();
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();
            TaskNotesDatabase.Settings2 settings = ((ArrayList<TaskNotesDatabase.Settings2>) db.new Settings2().loadAll()).get(0);
            if (settings.recentColorsCsv != null && settings.recentColorsCsv.trim().length() > 0) {
                // The duplicate test is a case-insensitive substring search over the whole string,
                // so a color already listed keeps its old place and is not moved to the front.
                if (settings.recentColorsCsv.toLowerCase().contains(colorVal.toLowerCase())) {
                    return;
                }
                String[] tokens = settings.recentColorsCsv.split(",");
                if (tokens.length < 26) {
                    settings.recentColorsCsv = colorVal + "," + settings.recentColorsCsv;
                    settings.saveUpdated();
                    Utility.currentSettings = settings;
                } else {
                    // A full list becomes the new color plus the first 25 old entries, still 26 in
                    // all; with 30 stored tokens, tokens 25 to 29 are dropped.
                    for (int i = 0; i < 25; i++) {
                        colorVal = colorVal + "," + tokens[i];
                    }
                    settings.recentColorsCsv = colorVal;
                    settings.saveUpdated();
                    Utility.currentSettings = settings;
                }
            } else {
                settings.recentColorsCsv = colorVal;
                settings.saveUpdated();
                Utility.currentSettings = settings;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
