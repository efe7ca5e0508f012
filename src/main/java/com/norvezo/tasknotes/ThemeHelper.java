/*
 * Stores one theme number and turns it into the style an activity runs with. The number lives in
 * the first Settings2 row: getThemeIndex reads it and rewrites it to 1 when it is below 1 or
 * cannot be read, and setThemeIndex writes it back and refreshes the cached settings in Utility.
 * applyTheme asks getThemeIndex for the number, picks one of two fixed constants for it depending
 * on an optional boolean, and passes that constant to setTheme. It then lets the window draw the
 * system bars and colours the status bar for most themes, with every failure routed to
 * Utility.handleException instead of crashing the activity.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;

import java.util.ArrayList;

/**
 * Abstract and made only of static methods, so it is never instantiated; callers invoke the
 * methods on the class.
 */
public abstract class ThemeHelper {

    // Each theme has a unique index.
    // This method retrieves the current theme index from the database.
    public static int getThemeIndex(Context context) {
        // Starts at 1 so that if loading throws before themeId is read, the method still returns
        // the first theme.
        int index = 1;
        try {
            TaskNotesDatabase database = TaskNotesDatabase.getInstance();
            ArrayList<Settings2> list = database.new Settings2().loadAll();
            // Only the first Settings2 row is consulted; an empty list makes get(0) throw and
            // lands in the catch below.
            index = list.get(0).themeId;
            // A stored value of 0 or less is treated as unset: it is overwritten with 1 in the
            // database and 1 is returned, so later reads see a valid index.
            if (index<1) { setThemeIndex(context, 1); index = 1; }
        } catch (Exception ex) {
            // Tries to store 1 after a failed read; if the same empty or unreadable table makes
            // that write fail too, setThemeIndex reports it through Utility.handleException and
            // this method still returns 1.
            setThemeIndex(context, 1);
        }
        return index;
    }

    // Each theme has a unique index.
    // This method stores the specified theme index in the database.
    public static void setThemeIndex(Context context, int index) {
        try {
            TaskNotesDatabase database = TaskNotesDatabase.getInstance();
            ArrayList<Settings2> list = database.new Settings2().loadAll();
            // Writes into the first row, the same row getThemeIndex reads. No range check is made,
            // so an index above the handled ones is stored as given; only values below 1 get
            // corrected, on the next read.
            Settings2 settings = list.get(0);
            settings.themeId = index;
            settings.saveUpdated();
            // Keeps the shared settings object in Utility in step with the saved row, so code
            // reading that cache sees the new theme without reloading.
            Utility.currentSettings = settings;
        } catch (Exception ex) {
            // When loading or saving throws, the cache is not updated, because the assignment
            // above comes after saveUpdated.
            Utility.handleException(ex);
        }
    }

    /**
     * useWhite is optional, and only a single argument is honoured: calling with none or with two
     * or more values behaves as false. Android applies setTheme to views created afterwards, so
     * this is meant to run before the activity sets its content view.
     */
    public static void applyTheme(AppCompatActivity activity, boolean... useWhite) {
        boolean v = false;
        if (useWhite.length == 1) {
            v = useWhite[0];
        }
        try {
            // The index comes from the database on every call, so a change made through
            // setThemeIndex takes effect the next time an activity runs this.
            int themeIndex = getThemeIndex(activity.getApplicationContext());
            // Uses <= rather than == so any index of 1 or below maps to the first pair; since
            // getThemeIndex already rewrites values below 1, in practice this branch serves index
            // 1.
            if (themeIndex <= 1) {
                // In every branch the true flag selects the first constant and false the second,
                // and each theme number has its own fixed pair.
                if (v) {
                    activity.setTheme(2132017203);
                } else {
                    activity.setTheme(2132017200);
                }
            } else if (themeIndex == 2) {
                if (v) {
                    activity.setTheme(2132017278);
                } else {
                    activity.setTheme(2132017277);
                }
            } else if (themeIndex == 3) {
                if (v) {
                    activity.setTheme(2132017217);
                } else {
                    activity.setTheme(2132017216);
                }
            } else if (themeIndex == 4) {
                if (v) {
                    activity.setTheme(2132017215);
                } else {
                    activity.setTheme(2132017214);
                }
            } else if (themeIndex == 5) {
                if (v) {
                    activity.setTheme(2132017202);
                } else {
                    activity.setTheme(2132017201);
                }
            } else if (themeIndex == 6) {
                if (v) {
                    activity.setTheme(2132017226);
                } else {
                    activity.setTheme(2132017225);
                }
            } else if (themeIndex == 7) {
                if (v) {
                    activity.setTheme(2132017209);
                } else {
                    activity.setTheme(2132017208);
                }
            } else if (themeIndex == 8) {
                if (v) {
                    activity.setTheme(2132017213);
                } else {
                    activity.setTheme(2132017212);
                }
            } else if (themeIndex == 11) {
                if (v) {
                    activity.setTheme(2132017274);
                } else {
                    activity.setTheme(2132017273);
                }
            } else if (themeIndex == 12) {
                if (v) {
                    activity.setTheme(2132017269);
                } else {
                    activity.setTheme(2132017268);
                }
            } else if (themeIndex == 9) {
                if (v) {
                    activity.setTheme(2132017224);
                } else {
                    activity.setTheme(2132017223);
                }
            } else if (themeIndex == 10) {
                if (v) {
                    activity.setTheme(2132017282);
                } else {
                    activity.setTheme(2132017281);
                }
            } else if (themeIndex == 13) {
                if (v) {
                    activity.setTheme(2132017221);
                } else {
                    activity.setTheme(2132017220);
                }
            } else if (themeIndex == 14) {
                if (v) {
                    activity.setTheme(2132017207);
                } else {
                    activity.setTheme(2132017206);
                }
            } else if (themeIndex == 15) {
                if (v) {
                    activity.setTheme(2132017199);
                } else {
                    activity.setTheme(2132017198);
                }
            } else if (themeIndex == 16) {
                if (v) {
                    activity.setTheme(2132017280);
                } else {
                    activity.setTheme(2132017279);
                }
            } else if (themeIndex == 41) {
                if (v) {
                    activity.setTheme(2132017205);
                } else {
                    activity.setTheme(2132017204);
                }
            } else if (themeIndex == 17) {
                if (v) {
                    activity.setTheme(2132017211);
                } else {
                    activity.setTheme(2132017210);
                }
            } else if (themeIndex == 18) {
                if (v) {
                    activity.setTheme(2132017266);
                } else {
                    activity.setTheme(2132017265);
                }
            } else if (themeIndex == 19) {
                if (v) {
                    activity.setTheme(2132017271);
                } else {
                    activity.setTheme(2132017270);
                }
            } else if (themeIndex == 20) {
                if (v) {
                    activity.setTheme(2132017260);
                } else {
                    activity.setTheme(2132017259);
                }
            } else if (themeIndex == 21) {
                if (v) {
                    activity.setTheme(2132017256);
                } else {
                    activity.setTheme(2132017255);
                }
            } else if (themeIndex == 22) {
                if (v) {
                    activity.setTheme(2132017258);
                } else {
                    activity.setTheme(2132017257);
                }
            } else if (themeIndex == 23) {
                if (v) {
                    activity.setTheme(2132017240);
                } else {
                    activity.setTheme(2132017239);
                }
            } else if (themeIndex == 24) {
                if (v) {
                    activity.setTheme(2132017246);
                } else {
                    activity.setTheme(2132017245);
                }
            } else if (themeIndex == 25) {
                if (v) {
                    activity.setTheme(2132017230);
                } else {
                    activity.setTheme(2132017229);
                }
            } else if (themeIndex == 26) {
                if (v) {
                    activity.setTheme(2132017248);
                } else {
                    activity.setTheme(2132017247);
                }
            } else if (themeIndex == 27) {
                if (v) {
                    activity.setTheme(2132017236);
                } else {
                    activity.setTheme(2132017235);
                }
            } else if (themeIndex == 28) {
                if (v) {
                    activity.setTheme(2132017262);
                } else {
                    activity.setTheme(2132017261);
                }
            } else if (themeIndex == 29) {
                if (v) {
                    activity.setTheme(2132017242);
                } else {
                    activity.setTheme(2132017241);
                }
            } else if (themeIndex == 30) {
                if (v) {
                    activity.setTheme(2132017250);
                } else {
                    activity.setTheme(2132017249);
                }
            } else if (themeIndex == 31) {
                if (v) {
                    activity.setTheme(2132017252);
                } else {
                    activity.setTheme(2132017251);
                }
            } else if (themeIndex == 32) {
                if (v) {
                    activity.setTheme(2132017264);
                } else {
                    activity.setTheme(2132017263);
                }
            } else if (themeIndex == 33) {
                if (v) {
                    activity.setTheme(2132017228);
                } else {
                    activity.setTheme(2132017227);
                }
            } else if (themeIndex == 34) {
                if (v) {
                    activity.setTheme(2132017254);
                } else {
                    activity.setTheme(2132017253);
                }
            } else if (themeIndex == 35) {
                if (v) {
                    activity.setTheme(2132017238);
                } else {
                    activity.setTheme(2132017237);
                }
            } else if (themeIndex == 36) {
                if (v) {
                    activity.setTheme(2132017234);
                } else {
                    activity.setTheme(2132017233);
                }
            } else if (themeIndex == 37) {
                if (v) {
                    activity.setTheme(2132017244);
                } else {
                    activity.setTheme(2132017243);
                }
            } else if (themeIndex == 38) {
                if (v) {
                    activity.setTheme(2132017232);
                } else {
                    activity.setTheme(2132017231);
                }
            } else if (themeIndex == 39) {
                if (v) {
                    activity.setTheme(2132017219);
                } else {
                    activity.setTheme(2132017218);
                }
            } else if (themeIndex == 40) {
                if (v) {
                    activity.setTheme(2132017276);
                } else {
                    activity.setTheme(2132017275);
                }
            }

            // An index above 41 matches no branch, so setTheme is not called and the activity
            // keeps the theme it already had, yet the flag and status bar colour below still
            // apply. The flag is needed because Android honours setStatusBarColor only when the
            // window draws the system bar backgrounds.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Themes 41 and 16 keep their own status bar colour; the others take it from a theme attribute.
            if (getThemeIndex(activity.getApplicationContext()) != 41 && getThemeIndex(activity.getApplicationContext()) != 16) {
                // resolveThemeColor receives the activity after setTheme has run, so the colour
                // comes from the newly applied theme; moving this above the setTheme chain would
                // read the previous theme instead.
                activity.getWindow().setStatusBarColor(Utility.resolveThemeColor(activity, 2130968910));
            }
        } catch (Exception ex) {
            // Any exception, from reading the index, from setTheme or from the window calls, goes
            // to Utility.handleException, and the activity goes on with whatever was already
            // applied.
            Utility.handleException(ex);
        }
    }
}
