/*
 * Screen for choosing one of 41 color themes and a light, dark or system night mode, with each
 * theme shown as a ThemePreview whose number matches the theme index that ThemeHelper stores.
 * onCreate looks up the previews and chips, wires one shared click handler and a chip listener,
 * then shows the saved state through setProStates, applyThemeMode and checkSavedTheme. Picking a
 * theme, or the light or dark chip, saves the choice and calls restartWithScroll. That method
 * keeps the scroll offset in the static lastScrollY and relaunches the activity so the new theme
 * applies, and the next onCreate scrolls back. The ignoreCheckEvents flag stops chip changes made
 * from code from saving and restarting again.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.safedk.android.utils.Logger;

import app.tasknotes.rx.RepoActions;
import app.analytics.AnalyticsLogger;
import app.analytics.AdBannerHelper;

public class ThemesActivity extends LocalizationAppCompatActivity
{
    /**
     * Scroll offset carried from one instance to the next across a restart. It is static because
     * the old instance is finished before the new one is created. -1 means no saved offset, and
     * onCreate restores only values above 0.
     */
    public static   int lastScrollY = -1;

    /**
     * Banner ad created in onCreate and destroyed in onDestroy; it stays null if onCreate fails
     * before creating it.
     */
    private MaxAdView adView;
    TaskNotesDatabase noteStore;
    /**
     * First Settings2 row, loaded in onCreate. The chip listener changes its themeMode, saves it
     * and publishes it as Utility.currentSettings.
     */
    TaskNotesDatabase.Settings2 settings;

    ScrollView scrollView;
    /**
     * Each preview's number is the theme index it stands for: checkSavedTheme and
     * ThemePreviewOnClick both map previewN to index N, and setProStates flags only numbers 17 to
     * 40.
     */
    ThemePreview   themePreview1, themePreview5, themePreview11, themePreview12, themePreview6, themePreview7, themePreview8, themePreview4,
                   themePreview3, themePreview10, themePreview9,themePreview14, themePreview13, themePreview15,themePreview16,themePreview17,themePreview18,
                   themePreview19, themePreview20, themePreview21, themePreview22, themePreview23, themePreview24, themePreview25,
                   themePreview26, themePreview27, themePreview28, themePreview29, themePreview30, themePreview31, themePreview32,
                    themePreview33, themePreview34, themePreview35, themePreview36, themePreview37, themePreview38, themePreview39,themePreview40,themePreview41,
            themePreview2;

    ChipGroup   chipGroup;
    /**
     * Night mode chips: systemChip is checked for modes -1 and 3, lightChip for 1 and darkChip for
     * 2.
     */
    Chip        systemChip, lightChip, darkChip;



    /**
     * Set while applyThemeMode checks a chip from code, so the chip listener treats that change as
     * display only and neither saves nor restarts.
     */
    boolean ignoreCheckEvents = false;

    /**
     * Clears every preview, then checks the one whose number equals the saved theme index, so at
     * most one preview ends up checked. A saved index outside 1 to 41, such as 0, leaves all
     * previews unchecked. The preview fields must be assigned first, as onCreate does before
     * calling this.
     */
    private void checkSavedTheme()
    {
        uncheckAllThemes();

        // Reads the index that ThemePreviewOnClick saved through ThemeHelper.setThemeIndex.
        switch(ThemeHelper.getThemeIndex(getApplicationContext()))
        {
            case 1:
                themePreview1.setChecked(true);
                break;
            case 2:
                themePreview2.setChecked(true);
                break;
            case 3:
                themePreview3.setChecked(true);
                break;
            case 4:
                themePreview4.setChecked(true);
                break;
            case 5:
                themePreview5.setChecked(true);
                break;
            case 6:
                themePreview6.setChecked(true);
                break;
            case 7:
                themePreview7.setChecked(true);
                break;
            case 8:
                themePreview8.setChecked(true);
                break;
            case 9:
                themePreview9.setChecked(true);
                break;
            case 10:
                themePreview10.setChecked(true);
                break;
            case 11:
                themePreview11.setChecked(true);
                break;
            case 12:
                themePreview12.setChecked(true);
                break;
            case 13:
                themePreview13.setChecked(true);
                break;
            case 14:
                themePreview14.setChecked(true);
                break;
            case 15:
                themePreview15.setChecked(true);
                break;
            case 16:
                themePreview16.setChecked(true);
                break;
            case 17:
                themePreview17.setChecked(true);
                break;
            case 18:
                themePreview18.setChecked(true);
                break;
            case 19:
                themePreview19.setChecked(true);
                break;
            case 20:
                themePreview20.setChecked(true);
                break;
            case 21:
                themePreview21.setChecked(true);
                break;
            case 22:
                themePreview22.setChecked(true);
                break;
            case 23:
                themePreview23.setChecked(true);
                break;
            case 24:
                themePreview24.setChecked(true);
                break;
            case 25:
                themePreview25.setChecked(true);
                break;
            case 26:
                themePreview26.setChecked(true);
                break;
            case 27:
                themePreview27.setChecked(true);
                break;
            case 28:
                themePreview28.setChecked(true);
                break;
            case 29:
                themePreview29.setChecked(true);
                break;
            case 30:
                themePreview30.setChecked(true);
                break;
            case 31:
                themePreview31.setChecked(true);
                break;
            case 32:
                themePreview32.setChecked(true);
                break;
            case 33:
                themePreview33.setChecked(true);
                break;
            case 34:
                themePreview34.setChecked(true);
                break;
            case 35:
                themePreview35.setChecked(true);
                break;
            case 36:
                themePreview36.setChecked(true);
                break;
            case 37:
                themePreview37.setChecked(true);
                break;
            case 38:
                themePreview38.setChecked(true);
                break;
            case 39:
                themePreview39.setChecked(true);
                break;
            case 40:
                themePreview40.setChecked(true);
                break;
            case 41:
                themePreview41.setChecked(true);
                break;
        }
    }

    /**
     * Applies a stored night mode to AppCompat and checks the matching chip. The values follow the
     * AppCompatDelegate constants: -1 follows the system, 1 is never night, 2 is always night and
     * 3 follows battery saver. Mode 3 has no chip of its own, so it shows as systemChip. Any other
     * value changes neither the mode nor the chips.
     */
    private void applyThemeMode(Integer mode)
    {
        // Ignore events
        ignoreCheckEvents = true;

        // A null mode throws when the switch unboxes it. The catch passes that to
        // Utility.handleException, and the flag is still cleared below.
        try {
            switch(mode)
            {
                case -1:
                    AppCompatDelegate.setDefaultNightMode(-1);
                    systemChip.setChecked(true);
                    break;
                case 1:
                    AppCompatDelegate.setDefaultNightMode(1);
                    lightChip.setChecked(true);
                    break;
                case 2:
                    AppCompatDelegate.setDefaultNightMode(2);
                    darkChip.setChecked(true);
                    break;
                case 3:
                    AppCompatDelegate.setDefaultNightMode(3);
                    systemChip.setChecked(true);
                    break;
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }


        // This reset sits outside the try, so a thrown exception cannot leave the chip listener
        // muted for the rest of the screen's life.
        ignoreCheckEvents = false;
    }

    /**
     * Passes the same flag to every preview from 17 through 40, and onCreate calls this with true
     * when Utility.isProUser() is false. ThemePreviewOnClick checks getIsPro on the tapped preview
     * before it applies the theme. Previews 1 to 16 and 41 are not touched here.
     */
    private void setProStates(boolean isPro)
    {
        // Set Pro State
        themePreview17.setIsPro(isPro);
        themePreview18.setIsPro(isPro);
        themePreview19.setIsPro(isPro);
        themePreview20.setIsPro(isPro);
        themePreview21.setIsPro(isPro);
        themePreview22.setIsPro(isPro);
        themePreview23.setIsPro(isPro);
        themePreview24.setIsPro(isPro);
        themePreview25.setIsPro(isPro);
        themePreview26.setIsPro(isPro);
        themePreview27.setIsPro(isPro);
        themePreview28.setIsPro(isPro);
        themePreview29.setIsPro(isPro);
        themePreview30.setIsPro(isPro);
        themePreview31.setIsPro(isPro);
        themePreview32.setIsPro(isPro);
        themePreview33.setIsPro(isPro);
        themePreview34.setIsPro(isPro);
        themePreview35.setIsPro(isPro);
        themePreview36.setIsPro(isPro);
        themePreview37.setIsPro(isPro);
        themePreview38.setIsPro(isPro);
        themePreview39.setIsPro(isPro);
        themePreview40.setIsPro(isPro);
    }

    /**
     * Clears all 41 previews so a caller can then check a single one.
     */
    private void uncheckAllThemes()
    {
        themePreview1.setChecked(false);
        themePreview2.setChecked(false);
        themePreview3.setChecked(false);
        themePreview4.setChecked(false);
        themePreview5.setChecked(false);
        themePreview6.setChecked(false);
        themePreview7.setChecked(false);
        themePreview8.setChecked(false);

        themePreview11.setChecked(false);
        themePreview12.setChecked(false);

        themePreview9.setChecked(false);
        themePreview10.setChecked(false);

        themePreview13.setChecked(false);
        themePreview14.setChecked(false);

        themePreview15.setChecked(false);
        themePreview16.setChecked(false);
        themePreview41.setChecked(false);

        themePreview17.setChecked(false);
        themePreview18.setChecked(false);
        themePreview19.setChecked(false);
        themePreview20.setChecked(false);
        themePreview21.setChecked(false);
        themePreview22.setChecked(false);
        themePreview23.setChecked(false);
        themePreview24.setChecked(false);
        themePreview25.setChecked(false);
        themePreview26.setChecked(false);
        themePreview27.setChecked(false);
        themePreview28.setChecked(false);
        themePreview29.setChecked(false);
        themePreview30.setChecked(false);
        themePreview31.setChecked(false);
        themePreview32.setChecked(false);
        themePreview33.setChecked(false);
        themePreview34.setChecked(false);
        themePreview35.setChecked(false);
        themePreview36.setChecked(false);
        themePreview37.setChecked(false);
        themePreview38.setChecked(false);
        themePreview39.setChecked(false);
        themePreview40.setChecked(false);
    }

    /**
     * Handles a tap on any preview through the shared click handler. The tap goes through when the
     * user is pro or the preview is not pro-flagged. In that case every preview is cleared, the
     * tapped one is checked, its number is saved as the theme index and the activity restarts to
     * show it. For example, tapping theme_preview23 saves index 23, and the next onCreate checks
     * themePreview23 again through checkSavedTheme. Otherwise the preview is unchecked and the
     * upgrade prompt opens, with nothing saved.
     */
    public void ThemePreviewOnClick(View view)
    {
        // The cast assumes the view is a ThemePreview; a ClassCastException here is dropped by the
        // click handler in onCreate.
        ThemePreview themePreview = (ThemePreview)view;

        if(Utility.isProUser() || !themePreview.getIsPro())
        {
            uncheckAllThemes();

            // An id outside these cases leaves every preview unchecked and saves nothing.
            switch(view.getId())
            {
                case R.id.theme_preview1:
                    themePreview1.setChecked(true);
                    // The index is saved before restartWithScroll, so checkSavedTheme in the
                    // relaunched instance reads the new value.
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 1);
                    restartWithScroll();
                    break;
                case R.id.theme_preview2:
                    themePreview2.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 2);
                    restartWithScroll();
                    break;
                case R.id.theme_preview3:
                    themePreview3.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 3);
                    restartWithScroll();
                    break;
                case R.id.theme_preview4:
                    themePreview4.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 4);
                    restartWithScroll();
                    break;
                case R.id.theme_preview5:
                    themePreview5.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 5);
                    restartWithScroll();
                    break;

                case R.id.theme_preview6:
                    themePreview6.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 6);
                    restartWithScroll();
                    break;
                case R.id.theme_preview7:
                    themePreview7.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 7);
                    restartWithScroll();
                    break;
                case R.id.theme_preview8:
                    themePreview8.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 8);
                    restartWithScroll();
                    break;
                case R.id.theme_preview9:
                    themePreview9.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 9);
                    restartWithScroll();
                    break;
                case R.id.theme_preview10:
                    themePreview10.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 10);
                    restartWithScroll();
                    break;

                case R.id.theme_preview11:
                    themePreview11.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 11);
                    restartWithScroll();
                    break;
                case R.id.theme_preview12:
                    themePreview12.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 12);
                    restartWithScroll();
                    break;
                case R.id.theme_preview13:
                    themePreview13.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 13);
                    restartWithScroll();
                    break;
                case R.id.theme_preview14:
                    themePreview14.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 14);
                    restartWithScroll();
                    break;

                case R.id.theme_preview15:
                    themePreview15.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 15);
                    restartWithScroll();
                    break;
                case R.id.theme_preview16:
                    themePreview16.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 16);
                    restartWithScroll();
                    break;
                case R.id.theme_preview41:
                    themePreview41.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 41);
                    restartWithScroll();
                    break;

                // PRO _______________


                case R.id.theme_preview17:
                    // Previews 17 to 40 are the ones setProStates flags. By this point the pro
                    // check above has already let the tap through.
                    themePreview17.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 17);
                    restartWithScroll();
                    break;
                case R.id.theme_preview18:
                    themePreview18.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 18);
                    restartWithScroll();
                    break;

                case R.id.theme_preview19:
                    themePreview19.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 19);
                    restartWithScroll();
                    break;

                case R.id.theme_preview20:
                    themePreview20.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 20);
                    restartWithScroll();
                    break;
                case R.id.theme_preview21:
                    themePreview21.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 21);
                    restartWithScroll();
                    break;
                case R.id.theme_preview22:
                    themePreview22.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 22);
                    restartWithScroll();
                    break;
                case R.id.theme_preview23:
                    themePreview23.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 23);
                    restartWithScroll();
                    break;
                case R.id.theme_preview24:
                    themePreview24.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 24);
                    restartWithScroll();
                    break;
                case R.id.theme_preview25:
                    themePreview25.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 25);
                    restartWithScroll();
                    break;
                case R.id.theme_preview26:
                    themePreview26.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 26);
                    restartWithScroll();
                    break;
                case R.id.theme_preview27:
                    themePreview27.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 27);
                    restartWithScroll();
                    break;
                case R.id.theme_preview28:
                    themePreview28.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 28);
                    restartWithScroll();
                    break;
                case R.id.theme_preview29:
                    themePreview29.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 29);
                    restartWithScroll();
                    break;
                case R.id.theme_preview30:
                    themePreview30.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 30);
                    restartWithScroll();
                    break;
                case R.id.theme_preview31:
                    themePreview31.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 31);
                    restartWithScroll();
                    break;
                case R.id.theme_preview32:
                    themePreview32.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 32);
                    restartWithScroll();
                    break;
                case R.id.theme_preview33:
                    themePreview33.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 33);
                    restartWithScroll();
                    break;
                case R.id.theme_preview34:
                    themePreview34.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 34);
                    restartWithScroll();
                    break;
                case R.id.theme_preview35:
                    themePreview35.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 35);
                    restartWithScroll();
                    break;
                case R.id.theme_preview36:
                    themePreview36.setChecked(true);
                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 36);
                    restartWithScroll();
                    break;
                case R.id.theme_preview37:
                    themePreview37.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 37);
                    restartWithScroll();
                    break;
                case R.id.theme_preview38:
                    themePreview38.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 38);
                    restartWithScroll();
                    break;

                case R.id.theme_preview39:
                    themePreview39.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 39);
                    restartWithScroll();
                    break;

                case R.id.theme_preview40:
                    themePreview40.setChecked(true);

                    ThemeHelper.setThemeIndex(this.getApplicationContext(), 40);
                    restartWithScroll();
                    break;
            }
        }
        else
        {
            // Clears any checked state on the locked preview so it does not look selected.
            themePreview.setChecked(false);

            // Opens the upgrade prompt for the themes category and leaves the saved theme index as
            // it was.
            Utility.showProUpgrade(this, Utility.pro_upgrade_type.themes);
        }
    }

    /**
     * Relaunches this activity in place so a new theme or night mode takes effect. The scroll
     * offset goes into the static lastScrollY before finish, because this instance's fields are
     * gone once it is destroyed; the next onCreate scrolls back to it after layout. The same
     * intent is reused, so the relaunch gets the extras this screen was opened with. If any step
     * throws, the exception goes to Utility.handleException and the later steps are skipped.
     */
    public void restartWithScroll()
    {
        try
        {
            lastScrollY = scrollView.getScrollY();

            Intent intent = getIntent();
            finish();
            // Passing 0, 0 around both finish and start removes the exit and enter animations, so
            // the swap looks like a redraw in place.
            overridePendingTransition( 0, 0);
            // The helper below returns without starting anything when the intent is null;
            // otherwise it starts the activity from this context.
            ThemesActivity.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this,intent);
            overridePendingTransition( 0, 0);
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    /**
     * Returns RESULT_OK with an empty intent to whoever started this screen, then plays a
     * slide-down exit. The toolbar up arrow reaches this method too, through
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed()
    {
        Intent output = new Intent();
        setResult(Activity.RESULT_OK, output);
        finish();

        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_down);
    }

    /**
     * Only forwards to the superclass, sending any exception it throws to Utility.handleException
     * instead of letting it propagate.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    /**
     * Builds the screen and restores its state. The order matters: views are looked up before any
     * method touches them, and the chip listener is installed before applyThemeMode checks a chip.
     * During that check, ignoreCheckEvents keeps the listener from saving and restarting. An
     * exception anywhere in the outer try goes to Utility.handleException and skips the rest of
     * the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Runs before setContentView so any theme it sets is in place when the layout is
            // inflated.
            ThemeHelper.applyTheme(this, true);
            setContentView(R.layout.activity_themes);

            this.setTitle(this.getString(R.string.theme_picker_title));

            // Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);

            try
            {
                // Kept in its own try so a failure here does not abort the rest of the setup.
                setSupportActionBar(toolbar);
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }

            try
            {
                // Assumes the toolbar's first child is its title TextView. If it is not, the cast
                // throws and only the text sizing is skipped.
                TextView toolbar_title = (TextView)toolbar.getChildAt(0);

                toolbar_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }

            ActionBar actionBar = getSupportActionBar();
            // Shows an up arrow in the toolbar, which onOptionsItemSelected routes to
            // onBackPressed.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_back_dark_24dp);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);

            Utility.styleToolbar(this, toolbar);

            // Kept in adView so onDestroy can release it.
            adView = AdBannerHelper.initBannerAd(this);

            noteStore = TaskNotesDatabase.getInstance();
            
            // Expects at least one settings row. An empty result makes get(0) throw, and the outer
            // catch then skips all the view setup below.
            settings = noteStore.new Settings2().loadAll().get(0);

            RepoActions.activityOpenAsync();

            // One listener is shared by all 41 previews. Any exception from ThemePreviewOnClick is
            // dropped, so a failed tap simply does nothing.
            View.OnClickListener clickHandler = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        ThemePreviewOnClick(view);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            };


            // Every preview from 1 to 41 is looked up in this block and given clickHandler, in
            // mixed order. An id missing from the layout yields null, and the first
            // setOnClickListener call on it throws into the outer catch.
            themePreview1 = (ThemePreview)findViewById(R.id.theme_preview1);
            themePreview2 = (ThemePreview)findViewById(R.id.theme_preview2);
            themePreview3 = (ThemePreview) findViewById(R.id.theme_preview3);
            themePreview4 = (ThemePreview)findViewById(R.id.theme_preview4);
            themePreview5 = (ThemePreview)findViewById(R.id.theme_preview5);
            themePreview6 = (ThemePreview)findViewById(R.id.theme_preview6);
            themePreview7 = (ThemePreview)findViewById(R.id.theme_preview7);
            themePreview8 = (ThemePreview)findViewById(R.id.theme_preview8);

            themePreview11 = (ThemePreview)findViewById(R.id.theme_preview11);
            themePreview12 = (ThemePreview)findViewById(R.id.theme_preview12);
            themePreview9 = (ThemePreview)findViewById(R.id.theme_preview9);
            themePreview10 = (ThemePreview)findViewById(R.id.theme_preview10);
            themePreview13 = (ThemePreview)findViewById(R.id.theme_preview13);
            themePreview14 = (ThemePreview)findViewById(R.id.theme_preview14);


            themePreview20 = (ThemePreview)findViewById(R.id.theme_preview20);
            themePreview21 = (ThemePreview)findViewById(R.id.theme_preview21);
            themePreview22 = (ThemePreview)findViewById(R.id.theme_preview22);
            themePreview23 = (ThemePreview)findViewById(R.id.theme_preview23);
            themePreview24 = (ThemePreview)findViewById(R.id.theme_preview24);
            themePreview25 = (ThemePreview)findViewById(R.id.theme_preview25);
            themePreview26 = (ThemePreview)findViewById(R.id.theme_preview26);
            themePreview27 = (ThemePreview)findViewById(R.id.theme_preview27);
            themePreview28 = (ThemePreview)findViewById(R.id.theme_preview28);
            themePreview29 = (ThemePreview)findViewById(R.id.theme_preview29);
            themePreview30 = (ThemePreview)findViewById(R.id.theme_preview30);
            themePreview31 = (ThemePreview)findViewById(R.id.theme_preview31);
            themePreview32 = (ThemePreview)findViewById(R.id.theme_preview32);
            themePreview33 = (ThemePreview)findViewById(R.id.theme_preview33);
            themePreview34 = (ThemePreview)findViewById(R.id.theme_preview34);
            themePreview35 = (ThemePreview)findViewById(R.id.theme_preview35);
            themePreview36 = (ThemePreview)findViewById(R.id.theme_preview36);
            themePreview37 = (ThemePreview)findViewById(R.id.theme_preview37);
            themePreview38 = (ThemePreview)findViewById(R.id.theme_preview38);

            themePreview15 = (ThemePreview)findViewById(R.id.theme_preview15);
            themePreview16 = (ThemePreview)findViewById(R.id.theme_preview16);
            themePreview41 = (ThemePreview)findViewById(R.id.theme_preview41);

            // Previews 17, 19 and 18 get their listener right at lookup; the rest are wired in the
            // block below.
            themePreview17 = (ThemePreview)findViewById(R.id.theme_preview17);
            themePreview17.setOnClickListener(clickHandler);

            themePreview19 = (ThemePreview)findViewById(R.id.theme_preview19);
            themePreview19.setOnClickListener(clickHandler);

            themePreview18 = (ThemePreview)findViewById(R.id.theme_preview18);
            themePreview18.setOnClickListener(clickHandler);

            themePreview39 = (ThemePreview)findViewById(R.id.theme_preview39);

            themePreview40 = (ThemePreview)findViewById(R.id.theme_preview40);

            themePreview1.setOnClickListener(clickHandler);
            themePreview2.setOnClickListener(clickHandler);
            themePreview3.setOnClickListener(clickHandler);
            themePreview4.setOnClickListener(clickHandler);
            themePreview5.setOnClickListener(clickHandler);
            themePreview6.setOnClickListener(clickHandler);
            themePreview7.setOnClickListener(clickHandler);
            themePreview8.setOnClickListener(clickHandler);
            themePreview11.setOnClickListener(clickHandler);
            themePreview12.setOnClickListener(clickHandler);
            themePreview9.setOnClickListener(clickHandler);
            themePreview10.setOnClickListener(clickHandler);
            themePreview13.setOnClickListener(clickHandler);
            themePreview14.setOnClickListener(clickHandler);
            themePreview20.setOnClickListener(clickHandler);
            themePreview21.setOnClickListener(clickHandler);
            themePreview22.setOnClickListener(clickHandler);
            themePreview23.setOnClickListener(clickHandler);
            themePreview24.setOnClickListener(clickHandler);
            themePreview25.setOnClickListener(clickHandler);
            themePreview26.setOnClickListener(clickHandler);
            themePreview27.setOnClickListener(clickHandler);
            themePreview28.setOnClickListener(clickHandler);
            themePreview29.setOnClickListener(clickHandler);
            themePreview30.setOnClickListener(clickHandler);
            themePreview31.setOnClickListener(clickHandler);
            themePreview32.setOnClickListener(clickHandler);
            themePreview33.setOnClickListener(clickHandler);
            themePreview34.setOnClickListener(clickHandler);
            themePreview35.setOnClickListener(clickHandler);
            themePreview36.setOnClickListener(clickHandler);
            themePreview37.setOnClickListener(clickHandler);
            themePreview38.setOnClickListener(clickHandler);
            themePreview15.setOnClickListener(clickHandler);
            themePreview16.setOnClickListener(clickHandler);
            themePreview41.setOnClickListener(clickHandler);

            themePreview39.setOnClickListener(clickHandler);

            themePreview40.setOnClickListener(clickHandler);

            // Dark Mode handler
            chipGroup = (ChipGroup)findViewById(R.id.chip_group);

            // The chip fields are assigned here and must exist before applyThemeMode checks one of
            // them at the end of onCreate.
            systemChip = (Chip)findViewById(R.id.systemchip);
            lightChip = (Chip)findViewById(R.id.lightchip);
            darkChip = (Chip)findViewById(R.id.darkchip);


            // Restore scroll position
            scrollView = (ScrollView)findViewById(R.id.scroll_view);
            try
            {
                // Only a positive offset is restored, because the initial -1 and an offset of 0
                // need no scrolling.
                if(lastScrollY>0)
                {
                    final ViewTreeObserver vto = scrollView.getViewTreeObserver();
                    // Waits for layout, because before it the scroll view's child has no height
                    // and ScrollView.scrollTo would clamp the offset to 0.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        public void onGlobalLayout()
                        {
                            try
                            {
                                // The listener removes itself first so the scroll runs once;
                                // otherwise every later layout would snap back to lastScrollY.
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                scrollView.scrollTo(0, lastScrollY);
                            }
                            catch (Exception e)
                            {
                                Utility.handleException(e);
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }

            // Saves and applies a night mode only when a chip becomes checked outside
            // applyThemeMode. While ignoreCheckEvents is set, the change is display only.
            chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(ChipGroup chipGroup, int checkedId)
                {
                    try
                    {
                        // ChipGroup reports View.NO_ID when the selection is cleared, and
                        // findViewById returns null for that id, which the check below catches.
                        Chip chip = chipGroup.findViewById(checkedId);

                        // No chip found for the checked id
                        if(chip==null)
                        {
                            return;
                        }

                        // Skips checks made by applyThemeMode, and any chip reported while it is
                        // not checked.
                        if(chip.isChecked() && !ignoreCheckEvents)
                        {
                            switch(checkedId)
                            {
                                case R.id.systemchip:
                                    if(Build.VERSION.SDK_INT>=28)
                                    {
                                        // -1 is AppCompatDelegate's follow-system mode; the
                                        // relaunched screen shows it as systemChip.
                                        settings.themeMode = -1;
                                        AppCompatDelegate.setDefaultNightMode(-1);
                                    }
                                    else
                                    {
                                        settings.themeMode = -1;
                                        AppCompatDelegate.setDefaultNightMode(-1);
                                    }

                                    // Persist first, then keep the shared Utility.currentSettings copy in
                                    // step with the saved row.
                                    settings.saveUpdated();

                                    Utility.currentSettings = settings;

                                    // The system chip rebuilds this same instance with recreate()
                                    // and does not update lastScrollY. The light and dark chips
                                    // use restartWithScroll instead.
                                    recreate();

                                    break;
                                case R.id.lightchip:
                                    // 1 is the never-night mode. The relaunched onCreate passes it
                                    // to applyThemeMode, which checks lightChip while events are
                                    // ignored.
                                    settings.themeMode = 1;
                                    AppCompatDelegate.setDefaultNightMode(1);

                                    settings.saveUpdated();

                                    Utility.currentSettings = settings;

                                    restartWithScroll();

                                    break;
                                case R.id.darkchip:
                                    // Worked case: tapping the dark chip stores 2, saves the row
                                    // and restarts. In the new instance, applyThemeMode(2) checks
                                    // darkChip with ignoreCheckEvents set, so no second save or
                                    // restart follows.
                                    settings.themeMode = AppCompatDelegate.MODE_NIGHT_YES;
                                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                                    settings.saveUpdated();

                                    Utility.currentSettings = settings;

                                    restartWithScroll();
                                    break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Utility.handleException(e);
                    }
                }
            });

            // Passes true when the user is not pro, flagging previews 17 to 40 before any tap can
            // reach ThemePreviewOnClick.
            setProStates(!Utility.isProUser());

            // Runs after the chip listener is installed. The ignoreCheckEvents flag inside
            // applyThemeMode is what stops this from triggering a save and restart each time the
            // screen opens.
            applyThemeMode(settings.themeMode);

            // Runs last, once every preview field is assigned, so the saved theme can be checked.
            checkSavedTheme();
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    @Override
    public void onDestroy()
    {
        // The superclass runs first; the banner is then released if onCreate created it.
        super.onDestroy();
        try
        {
            if(adView!=null)
            {
                adView.destroy();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true so the options menu is shown, even though nothing is added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar up arrow takes the same path as the back key, so both return RESULT_OK
            // and play the same exit.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logs a screen view on every resume, which includes each relaunch done by
        // restartWithScroll.
        AnalyticsLogger.logScreenView("Themes", "Themes");
    }
    /**
     * Logs a fixed debug message, then starts the given intent from the context; a null intent
     * returns without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");if(intent == null){return;}
        context.startActivity(intent);
    }

}
