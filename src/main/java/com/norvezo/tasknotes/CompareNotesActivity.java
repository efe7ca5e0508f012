/*
 * Shows two notes side by side with their differences marked. The notes come from the static
 * CompareNotesData.Holder slots, which must be filled before this screen starts. onCreate applies
 * the theme, sets up the toolbar with a back arrow, then runs NoteDiffer once to fill both
 * read-only editors. Both the hardware back button and the toolbar home item go through
 * onBackPressed, which plays the return animation.
 */
package com.norvezo.tasknotes;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsLogger;

import com.norvezo.tasknotes.NoteCompare.NoteDiffer;

public class CompareNotesActivity extends LocalizationAppCompatActivity{

    private SpannableString leftNote;
    private SpannableString rightNote;
    private EditText leftEditor;
    private EditText rightEditor;

    public void onBackPressed() {

        this.finish();
        super.onBackPressed();
        // The return animation is set after finishing so that it replaces the default exit
        // transition.
        overridePendingTransition(R.anim.activity_return_1, R.anim.activity_return_2);
    }


    protected void onCreate(Bundle paramBundle) {

        super.onCreate(paramBundle);

        // The theme is applied before setContentView so the inflated views pick up its attributes.
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.fragment_compare_notes);

        setTitle(getString(R.string.compare_notes));

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);

        } catch(Exception e) {
            Utility.handleException(e);
        }

        try {
            // This assumes the toolbar's first child is its title TextView; if it is not, the
            // exception is only reported and the title keeps its default size.
            TextView toolbarTextView = (TextView)toolbar.getChildAt(0);
            toolbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(CompareNotesActivity.this, toolbar);

        try {
            // If either holder slot is null, the diff calls below throw, the exception is
            // reported, and the editors stay empty.
            leftNote = CompareNotesData.Holder.first;
            rightNote = CompareNotesData.Holder.second;

            leftEditor = findViewById(R.id.left_text);
            rightEditor = findViewById(R.id.right_text);

            NoteDiffer noteDiffer = new NoteDiffer();
            SpannableStringBuilder ssb = noteDiffer.highlightDiff(leftNote, rightNote);
            // The left side gets a span-highlighted copy of the diff.
            leftEditor.setText(ssb);

            // The right side runs diffMain again on the plain strings and shows the result as
            // marked plain text, without spans.
            String markedText = noteDiffer.toMarkedText(noteDiffer.differ.diffMain(leftNote.toString(), rightNote.toString()));
            rightEditor.setText(markedText);


            // Hiding the soft keyboard on focus lets the user select and scroll the text without
            // an input method opening.
            leftEditor.setShowSoftInputOnFocus(false);
            rightEditor.setShowSoftInputOnFocus(false);


        } catch(Exception e) {
            Utility.handleException(e);
        }

    }


    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(paramMenuItem);
            // The toolbar arrow reuses onBackPressed so it gets the same animation as the hardware
            // button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("Compare Notes", "Compare Notes");
    }
}
