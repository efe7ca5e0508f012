/*
 * Stores one-way boolean flags in the default SharedPreferences. isEnabled reads a key with false
 * as the default, and enable sets the key to true and saves it with an asynchronous apply; none of
 * the methods resets a flag.
 */
package imagepicker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefFlagStore {

    private Context context;

    public PrefFlagStore(Context context) {
        this.context = context;
    }

    public boolean isEnabled(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    public void enable(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

}
