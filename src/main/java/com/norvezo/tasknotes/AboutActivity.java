package com.norvezo.tasknotes;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The drawer's About screen: the app's name and the version installed.
 */
public class AboutActivity extends LocalizationAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aboutText = new TextView(this);
        aboutText.setGravity(Gravity.CENTER);
        aboutText.setTextSize(18);
        aboutText.setText(String.format("%s\n%s: %s", getString(R.string.app_name), getString(R.string.current), Utility.getVersionName(this)));
        setContentView(aboutText);
    }
}
