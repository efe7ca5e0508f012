/*
 * Shows the app's third-party licence list on a themed screen with a back-arrow toolbar and a
 * banner ad. onCreate builds the toolbar, starts the banner and fills the licence container, and
 * onDestroy releases the banner kept in adView. The toolbar's up arrow goes through onBackPressed,
 * so both ways out return RESULT_OK and play the same back animation. Each onResume logs a screen
 * view.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.applovin.mediation.ads.MaxAdView;
import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;

public class ThirdPartyLicencesActivity extends LocalizationAppCompatActivity {

    /**
     * Held only so onDestroy can release the banner created in onCreate.
     */
    private MaxAdView adView;

    @Override
    public void onBackPressed() {
        // The result carries no extras, so the caller learns only that it got RESULT_OK.
        Intent result_intent = new Intent();
        setResult(RESULT_OK, result_intent);
        finish();
        super.onBackPressed();
        // Runs after finish so the back transition replaces the default exit animation.
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated views pick up the theme.
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.activity_third_party_licences);
        setTitle(getString(R.string.thirdPartyLicences));

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        try {
            // Assumes the toolbar's first child is its title TextView; if it is some other view,
            // the cast throws, is caught, and the title keeps its default size.
            TextView titleTV = (TextView) toolbar.getChildAt(0);
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        ActionBar topToolbar = getSupportActionBar();
        topToolbar.setHomeAsUpIndicator(R.drawable.ic_back_arrow);
        topToolbar.setDisplayShowHomeEnabled(true);
        topToolbar.setDisplayHomeAsUpEnabled(true);
        topToolbar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        adView = AdBannerHelper.initBannerAd(this);

        LinearLayout licence_list = findViewById(R.id.licence_list);
        Utility.loadLicenseList(this, licence_list);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the (empty) menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow reuses the back path so the result and animation match.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("ThirdPartyLicences", "ThirdPartyLicences");
    }
}
