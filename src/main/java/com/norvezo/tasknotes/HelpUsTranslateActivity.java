package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The drawer's translation invitation: says how to help and opens a mail to the makers.
 */
public class HelpUsTranslateActivity extends LocalizationAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView inviteText = new TextView(this);
        inviteText.setGravity(Gravity.CENTER);
        inviteText.setText(R.string.help_translate_text);
        Button writeButton = new Button(this);
        writeButton.setText(R.string.slide_mail_title);
        writeButton.setOnClickListener(v -> startActivity(new Intent(this, EmailActivity.class)));
        layout.addView(inviteText);
        layout.addView(writeButton);
        setContentView(layout);
    }
}
