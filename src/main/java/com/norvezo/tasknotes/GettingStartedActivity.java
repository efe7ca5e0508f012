/*
 * Shows the getting-started screen and sets its title. The theme is applied after super.onCreate
 * and before setContentView, so the layout is inflated under it.
 */
package com.norvezo.tasknotes;

import android.os.Bundle;

public class GettingStartedActivity extends LocalizationAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //apply theme
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.getting_started_view);

        setTitle(String.format("%s",getString(R.string.title_activity_start_up)));
    }
}
