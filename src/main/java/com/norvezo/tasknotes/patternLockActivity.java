/*
 * Guards access behind a drawn pattern and offers a reset through a question. onCreate loads the
 * first settings row into lockEntry. A completed pattern is salted and hashed the same way as the
 * stored value: a match returns RESULT_OK, and a mismatch clears the grid and shows an alert. The
 * forgot link reveals the reset question, and a correct answer starts patternLockGenerateActivity
 * for a result. onActivityResult then hashes the returned pattern with a new salt, saves it and
 * enables the lock.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class patternLockActivity extends LocalizationAppCompatActivity {

    /**
     * Banner ad created in onCreate and destroyed in onDestroy.
     */
    private MaxAdView adView;
    private PatternLockView patternView;

    TaskNotesDatabase lockStore;
    /**
     * Settings row holding the pattern hash, its salt, the lock flag and the reset question and
     * answer; the listener reads it and onActivityResult rewrites it.
     */
    TaskNotesDatabase.Settings2 lockEntry;

    TextView titleView;
    EditText pinInput;
    LinearLayout hintLayout;
    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onComplete(List pattern) {
            // The stored pattern is kept as a salted hash, so hash the drawn one the same way
            String currentKey = Utility.md5Hex(PatternLockUtils.patternToString(patternView, pattern) + lockEntry.lockPatternSalt);
            // Only an exact match of the two digest strings unlocks, and the caller then receives
            // RESULT_OK with no extras.
            if(lockEntry.lockPattern.equals(currentKey)) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Clears the drawn path so the grid is ready for another attempt while the alert
                // shows.
                patternView.clearPattern();

                AlertDialog alertDialog = new MaterialAlertDialogBuilder(patternLockActivity.this).create();

                alertDialog.setTitle(getString(R.string.title_alert));
                alertDialog.setMessage(getString(R.string.wrong_passcode));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.done),
                        (dialog, which) -> {

                        });
                alertDialog.show();
            }
        }
        @Override
        public void onStarted() { }
        @Override
        public void onProgress(List pattern) { }
        @Override
        public void onCleared() { }
    };
    @Override
    public void onBackPressed() {
        // Sets a cancelled result before finishing, so the caller can tell a dismissal from an
        // unlock.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the reset flow started with Utility.chipSpacing are handled, and only
        // when that flow ended with RESULT_OK.
        if (requestCode == Utility.chipSpacing) {
            if (resultCode == RESULT_OK) {
                // Without the LockPattern extra, nothing is changed and no dialog is shown.
                if(data.hasExtra("LockPattern")) {
                    // Each saved pattern gets a new salt, so the same pattern yields a different
                    // stored hash after every reset; the salt is appended after the pattern
                    // string, in the same order the listener uses when checking.
                    lockEntry.lockPatternSalt = Utility.randomUuid();
                    lockEntry.lockPattern = Utility.md5Hex(data.getStringExtra("LockPattern").trim() + lockEntry.lockPatternSalt);
                    // Setting usePatternLock to 1 turns the lock on. saveUpdated persists the row,
                    // and Utility.currentSettings is pointed at it so the shared settings
                    // reference reflects the change.
                    lockEntry.usePatternLock = 1;
                    lockEntry.saveUpdated();
                    Utility.currentSettings = lockEntry;

                    // Clears the answer and hides the reset section, returning the screen to plain
                    // unlock mode.
                    pinInput.setText("");
                    hideHintLayout();

                    AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
                    alertDialog.setTitle(getString(R.string.set_passcode_success));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.done),
                            (dialog, which) -> {

                            });
                    alertDialog.show();
                }
            }
        }
    }
    /**
     * Configures a 3x3 grid with sizes and colour taken from resources and attaches the listener;
     * patternLockGenerateActivity uses the same grid settings, so both screens produce strings for
     * the same layout.
     */
    private void setupPatternView(PatternLockView patternLockView) {
        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int)ResourceUtils.getDimension2(this, R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int)ResourceUtils.getDimension2(this, R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int)ResourceUtils.getDimension2(this, R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        patternLockView.setViewMode(0);
        patternLockView.setDotAnimationDuration(150);
        patternLockView.setPathEndAnimationDuration(100);
        patternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.colorAccent));
        patternLockView.setInStealthMode(false);
        patternLockView.setTactileFeedbackEnabled(true);
        patternLockView.setInputEnabled(true);
        patternLockView.addPatternLockListener(patternListener);
    }
    private void hideHintLayout() {
        hintLayout.setVisibility(View.GONE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.activity_patternlock);

        lockStore = TaskNotesDatabase.getInstance();
        // Takes the first row returned by loadAll. At least one settings row must exist, since
        // get(0) on an empty list throws IndexOutOfBoundsException.
        lockEntry = lockStore.new Settings2().loadAll().get(0);

        adView = app.analytics.AdBannerHelper.initBannerAd(this);

        patternView = findViewById(R.id.pattern_lock_view);
        setupPatternView(patternView);
        MaterialButton cancelButton = findViewById(R.id.cancel_view_pattern);
        titleView = findViewById(R.id.reset_hint_view);
        pinInput = findViewById(R.id.answer);
        TextView forgotTextView = findViewById(R.id.forgot_view);
        hintLayout = findViewById(R.id.reset_hint_layout);

        // Shows the stored reset question, which becomes visible only once the forgot link opens
        // the reset section.
        titleView.setText(lockEntry.resetQuestion);

        MaterialButton ok = findViewById(R.id.done);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        });
        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hintLayout.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both sides are lower-cased, so the check ignores case but not spaces: "Blue"
                    // matches a stored "blue", while " blue" does not.
                    if (pinInput.getText().toString().toLowerCase().equals(lockEntry.resetAnswer.toLowerCase())) {
                        Intent intent = new Intent(getApplicationContext(), patternLockGenerateActivity.class);
                        // The new pattern comes back in onActivityResult under this same request
                        // code.
                        startActivityForResult(intent, Utility.chipSpacing);

                    } else {
                        AlertDialog alertDialog = new MaterialAlertDialogBuilder(patternLockActivity.this).create();

                        alertDialog.setTitle(getString(R.string.title_alert));
                        alertDialog.setMessage(getString(R.string.wrong_passcode));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.done),
                                (dialog, which) -> {

                                });
                        alertDialog.show();
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
            });
        // The reset section starts hidden until the forgot link is tapped.
        hideHintLayout();
        }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ex) {

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the screen returns to the foreground.
        app.analytics.AnalyticsLogger.logScreenView("PatternLock", "PatternLock");

    }
    }
