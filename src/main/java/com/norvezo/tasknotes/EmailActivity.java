package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Writing to the makers (a question, a feature wish, a rating below five): hands a new mail, its
 * subject naming the app and its version, to the mail app the user picks, then closes.
 */
public class EmailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getString(R.string.app_name), Utility.getVersionName(this)));
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.slide_mail_title)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.slide_mail_text), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
