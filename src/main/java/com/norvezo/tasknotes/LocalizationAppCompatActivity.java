/*
 * A base activity that applies the locale and theme the user saved when it is created. The base
 * context is wrapped through TaskNotesApplication.localeManager, and each step's failures are
 * caught so the activity still starts.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizationAppCompatActivity extends AppCompatActivity
{
    /**
     * Reads the saved "LANG" preference and acts only when it is non-empty and differs from the
     * current configuration's language.
     */
    private void applyLanguage(){

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Configuration config = getBaseContext().getResources().getConfiguration();
            String lang = prefs.getString("LANG", "");
            if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
                // A value with a hyphen is split into language and country; for example, "pt-BR"
                // becomes Locale("pt", "BR").
                if (((String) lang).contains("-")) {
                    String[] sl = ((String) lang).split("-");
                    Utility.locale = new Locale(sl[0], sl[1]);
                } else {
                    Utility.locale = new Locale((String)lang);
                }
                Locale.setDefault(Utility.locale);
                config.locale = Utility.locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
        }catch (Exception ex){Utility.handleException(ex);}
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(TaskNotesApplication.localeManager.wrapContext(newBase));
        } catch (Exception ex) {
            Utility.handleException(ex);
            try {
                // If wrapping fails, the plain context is attached so the activity still has a
                // base context.
                super.attachBaseContext(newBase);
            } catch (Exception ex2) {
                Utility.handleException(ex2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
         try {
            // Language and theme sit in separate try blocks, so a failure in one does not skip the
            // other.
            applyLanguage();
        }catch (Exception ex){}
        try {
            ThemeHelper.applyTheme(this);
        }catch (Exception ex){}

    }
}
