/*
 * Records a new pattern for the caller. The first pattern completed on the grid is returned,
 * unhashed, as the LockPattern string extra with RESULT_OK, while cancel and back return
 * RESULT_CANCELED. An optional pattern_lock_count extra changes only the prompt text. Theme,
 * action bar and grid setup each run in a try block, so a failure there goes to
 * Utility.handleException and the screen still opens.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;

import java.util.List;

public class patternLockGenerateActivity extends LocalizationAppCompatActivity {

    private MaxAdView adView;
    PatternLockView patternView;

    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onComplete(List pattern) {
                // The string is passed back as is; patternLockActivity trims it, then salts and
                // hashes it.
                String pinCode = PatternLockUtils.patternToString(patternView, pattern);
                Intent intent = new Intent();
                intent.putExtra("LockPattern", pinCode);
                setResult(RESULT_OK, intent);
                // No check is made on the pattern here, and the screen closes as soon as one is
                // completed.
                finish();
        }
        @Override
        public void onStarted() { }
        @Override
        public void onProgress(List pattern) { }
        @Override
        public void onCleared() { }
    };
    /**
     * Uses the same grid settings as the unlock screen, so the returned string describes the same
     * 3x3 layout that the unlock check draws on.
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
    @Override
    public void onBackPressed() {
        // A cancelled result leaves the stored pattern unchanged, because patternLockActivity acts
        // only on RESULT_OK.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ThemeHelper.applyTheme(this);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        setContentView(R.layout.activity_generate_patternlock);
        try {
            Utility.applyActionBarStyle(getSupportActionBar(), this);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // The banner is set up after the layout is in place and is released in onDestroy.
        adView = app.analytics.AdBannerHelper.initBannerAd(this);

        // Stays 0 when the intent has no extras or lacks pattern_lock_count.
        int type = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("pattern_lock_count")) {
            type = extras.getInt("pattern_lock_count");
        }
        TextView mTextMessage = findViewById(R.id.pattern_title_info);
        mTextMessage.setText(String.format("%s %s", getString(R.string.draw_your_pattern), getString(R.string.tap_the_end_of_pattern)));
        // Only the value 2 swaps in the confirm prompt; every other value keeps the draw prompt
        // set just above.
        if(type == 2) {
            mTextMessage.setText(String.format("%s %s", getString(R.string.confirm_pattern), getString(R.string.tap_the_end_of_pattern)));
        }
        patternView = findViewById(R.id.pattern_lock_generate_view);
        try {
            setupPatternView(patternView);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        MaterialButton cancelButton = findViewById(R.id.cancel_view_pattern);
        // The cancel button returns RESULT_CANCELED, the same as back.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // adView is null-checked before destroying, and any exception from destroy is ignored.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ex) {

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume.
        app.analytics.AnalyticsLogger.logScreenView("Generate PatternLock", "Generate PatternLock");
    }
}
