/*
 * Runs a one-slide welcome screen whose slide also works as a settings page for the note editor,
 * and otherwise passes straight to the main notes screen. onCreate builds the pager only when the
 * launching intent carries the text "DIRECT_RUN"; any other launch leaves through openMain at
 * once. When the pager creates slide 0, TutorialPagerAdapter loads the first Settings2 row and
 * wires switches, a color picker, a font spinner and a size seek bar to it. Each change writes
 * that row, publishes it to Utility.currentSettings and updates the preview editor held in
 * noteEditor. The skip and next buttons, together with pageChangeListener, drive paging and the
 * dot indicator, and the activity also handles results for a folder pick, a theme change and a
 * permission request.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AdBannerHelper;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends LocalizationAppCompatActivity {

    private ViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt from scratch by each updateDots call, one TextView per entry in pageLayouts.
     */
    private TextView[] dots;
    private Button skipButton, nextButton;
    /**
     * Layout resource ids for the slides; its length sets the page count, the dot count and which
     * position counts as the last page. onCreate sets it to a single slide.
     */
    private int[] pageLayouts;
    /**
     * Preview editor on slide 0, assigned only when the adapter instantiates that page;
     * applyTextSize, applyTypeface and every settings listener dereference it, so none of them may
     * run before page 0 exists.
     */
    EditTextWithLinesDemo noteEditor;

    private PreferencesHelper helper;
    /**
     * Text extra of the launching intent; the value "DIRECT_RUN" both enables the welcome UI in
     * onCreate and makes openMain only finish instead of starting the main screen.
     */
    private String sharedText = null;
    /**
     * Read from the "isFirstRun" intent extra, and stays false when the extra is absent or reading
     * it fails.
     */
    private boolean firstRun = false;

    /**
     * Banner view from AdBannerHelper, created only on the DIRECT_RUN path and released in
     * onDestroy; it stays null on any other path.
     */
    private MaxAdView adView;

    /**
     * Keeps the dots and button labels in step with the visible page; only onPageSelected does any
     * work.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // Example: with three layouts in pageLayouts, position 2 shows START and hides skip,
            // while positions 0 and 1 show NEXT and skip.
            if (position == pageLayouts.length - 1) {
                // last page. make button text to Start.
                nextButton.setText("START");
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText("NEXT");
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Inflates one view per slide from pageLayouts and, for position 0 only, binds the settings
     * controls on that view to a Settings2 row that is loaded again each time the page is
     * instantiated.
     */
    public class TutorialPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        /**
         * Returns the page view itself as the key object, so isViewFromObject can match it by
         * identity. All slide 0 setup runs inside one try block with an empty catch, so any
         * exception there stops the remaining wiring without a message.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(pageLayouts[position], container, false);

            // Adding the page before the slide 0 setup lets the activity-level findViewById calls
            // below reach views inside this page as well.
            container.addView(view);

            if (position == 0) {
                try {
                    // Takes the first row returned by loadAll; if that list is empty, get(0)
                    // throws and the surrounding catch leaves slide 0 unwired. Every listener
                    // below captures this one object, so they all edit and save the same shared
                    // instance.
                    final TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);

                    TextView versionName = (TextView) findViewById(R.id.versionName);
                    final ImageView pro = (ImageView) findViewById(R.id.pro);
                    // The pro badge is visible only when Utility.isProUser returns true.
                    if (!Utility.isProUser()) {
                        pro.setVisibility(View.GONE);
                    } else {
                        pro.setVisibility(View.VISIBLE);
                    }
                    versionName.setText(Utility.getVersionName(WelcomeActivity.this));

                    // The swatch is a 60 by 30 bitmap filled with the stored default note color;
                    // tapping it opens the picker seeded with that color.
                    final ImageView colorPreview = view.findViewById(R.id.colorPreview);
                    colorPreview.setImageBitmap(Utility.createColorBitmap(60, 30, settings.defaultNoteColor));
                    colorPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Utility.showColorPicker(WelcomeActivity.this, settings.defaultNoteColor, new NoteActionListener() {
                                // Repaints the swatch and the editor from the stored color and
                                // saves the row again, leaving the color itself unchanged.
                                @Override
                                public void onSelectionStarted() {
                                    settings.defaultNoteColor = settings.defaultNoteColor;
                                    colorPreview.setImageBitmap(Utility.createColorBitmap(60, 30, settings.defaultNoteColor));
                                    settings.save();
                                    Utility.currentSettings = settings;
                                    GradientDrawable drawable = Utility.createGradientDrawable(Utility.currentSettings.defaultNoteColor, Color.WHITE);
                                    noteEditor.setBackground(drawable);
                                }

                                // A chosen color is handled in a fixed order: swatch, field, save,
                                // publish, then an editor background rebuilt from
                                // Utility.currentSettings, which by then points at this same
                                // object.
                                @Override
                                public void onItemSelected(int color) {
                                    colorPreview.setImageBitmap(Utility.createColorBitmap(60, 30, color));
                                    settings.defaultNoteColor = color;
                                    settings.save();
                                    Utility.currentSettings = settings;
                                    GradientDrawable drawable = Utility.createGradientDrawable(Utility.currentSettings.defaultNoteColor, Color.WHITE);
                                    noteEditor.setBackground(drawable);
                                }

                                @Override
                                public void onSelectionEnded() {

                                }

                                // Receives colors while the picker is moving, so each intermediate
                                // color is written to the row, not only the final pick.
                                @Override
                                public void onItemMoved(int color, int extra) {
                                    colorPreview.setImageBitmap(Utility.createColorBitmap(60, 30, color));
                                    settings.defaultNoteColor = color;
                                    settings.save();
                                    Utility.currentSettings = settings;
                                    GradientDrawable drawable = Utility.createGradientDrawable(Utility.currentSettings.defaultNoteColor, Color.WHITE);
                                    noteEditor.setBackground(drawable);
                                }
                            });
                        }
                    });

                    final SwitchMaterial showLines = (SwitchMaterial) view.findViewById(R.id.switchShowLines);
                    final SwitchMaterial useGradient = (SwitchMaterial) view.findViewById(R.id.switchUseGradient);
                    final SwitchMaterial showBigIcons = (SwitchMaterial) view.findViewById(R.id.showBigIcons);
                    final SwitchMaterial autoBackupOnExitSwitch = (SwitchMaterial) view.findViewById(R.id.autoBackupOnExitSwitch);

                    // Assigned before any applyTextSize or applyTypeface call below, since both of
                    // them use this field.
                    noteEditor = (EditTextWithLinesDemo) view.findViewById(R.id.noteEditor);
                    GradientDrawable drawable = Utility.createGradientDrawable(settings.defaultNoteColor, Color.WHITE);
                    noteEditor.setBackground(drawable);
                    // The checked state is restored before the listener is attached, so loading
                    // the page does not trigger a save.
                    if (settings.showLinesOnNotepad == 1) {
                        showLines.setChecked(true);
                    } else {
                        showLines.setChecked(false);
                    }

                    showLines.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b == true) {
                                // Each change saves the row and then publishes the same object to
                                // Utility.currentSettings, so later readers of the shared settings see
                                // the new value.
                                settings.showLinesOnNotepad = 1;
                                settings.save();
                                Utility.currentSettings = settings;
                                noteEditor.setShowLines(true);

                            } else {
                                settings.showLinesOnNotepad = 0;
                                settings.save();
                                Utility.currentSettings = settings;
                                noteEditor.setShowLines(false);
                            }
                        }
                    });

                    // Restored before the listener is attached, as with showLines, so restoring
                    // the state writes nothing.
                    if (settings.useGradientBackground == 1) {
                        useGradient.setChecked(true);
                    } else {
                        useGradient.setChecked(false);
                    }

                    useGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b == true) {
                                settings.useGradientBackground = 1;
                                settings.save();
                                Utility.currentSettings = settings;
                            } else {
                                settings.useGradientBackground = 0;
                                settings.save();
                                Utility.currentSettings = settings;
                            }
                            // Rebuilt in both branches, after the flag is stored and
                            // Utility.currentSettings is replaced.
                            GradientDrawable drawable = Utility.createGradientDrawable(settings.defaultNoteColor, Color.WHITE);
                            noteEditor.setBackground(drawable);
                        }
                    });
                    final Spinner fontSpinner = (Spinner) view.findViewById(R.id.fontStyleSpinner);

                    // Apply drawable background from resources
                    try {
                        fontSpinner.setBackgroundResource(R.drawable.spinner_background);
                    } catch (Exception e) {
                        // Falls back to a gradient applied by Utility if the drawable resource
                        // cannot be set.
                        Utility.applyGradientBackground(fontSpinner);
                    }

                    // Uses a one-element array so the anonymous listener can increment it.
                    // onItemSelected ignores the first callback, which the spinner delivers for
                    // the selection made during setup, so opening the page neither saves a font
                    // nor shows the upgrade prompt.
                    final int[] clickCount = new int[] { 0 };
                    Map<String, FontOption> fontMap = FontOption.getFonts();
                    // The list follows the map's value iteration order, and spinner positions
                    // index directly into this list.
                    final List<FontOption> fonts = new ArrayList<FontOption>(fontMap.values());
                    FilterSpinnerAdapter adapter = new FilterSpinnerAdapter(WelcomeActivity.this, fonts);
                    fontSpinner.setAdapter(adapter);
                    // q tracks the index of the font being checked. For example, if defaultFont
                    // matches the third entry, q is 2 at the match and the spinner selects
                    // position 2. If several names match, the last match wins; if none match, the
                    // spinner keeps its default and no typeface is applied here.
                    int q = -1;
                    for (FontOption font : fonts) {
                        q = q + 1;
                        if (font.fontName.equals(settings.defaultFont)) {
                            fontSpinner.setSelection(q);
                            Typeface typeface = Utility.getTypefaceByName(settings.defaultFont);
                            applyTypeface(typeface);
                        }
                    }

                    fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Captures the position chosen by the loop above when the listener is
                        // created; it then remembers the last accepted font, so that a refused
                        // pick can be undone.
                        int selectedPosition = fontSpinner.getSelectedItemPosition();

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            clickCount[0]++;
                            // Example: the setup callback raises the count to 1 and is skipped;
                            // the user's first real pick raises it to 2 and is processed.
                            if (clickCount[0] > 1) {
                                FontOption selectedFont = fonts.get(pos);

                                if (!Utility.isProUser()) {
                                    // Users without pro cannot pick bold fonts: the spinner jumps
                                    // back to the last accepted position and the upgrade prompt
                                    // opens. That setSelection call produces another callback,
                                    // which passes the count check and re-applies and saves the
                                    // previous font.
                                    if (selectedFont.bold) {
                                        fontSpinner.setSelection(selectedPosition, true);
                                        Utility.showProUpgrade(WelcomeActivity.this, Utility.pro_upgrade_type.font);
                                        return;
                                    }
                                }

                                String selectedFontName = selectedFont.fontName;
                                // Updated only after the pro check has passed, so it always holds
                                // an accepted position.
                                selectedPosition = pos;

                                Typeface typeface = Utility.getTypefaceByName(selectedFontName);
                                applyTypeface(typeface);

                                settings.defaultFont = selectedFontName;
                                settings.save();
                                Utility.currentSettings = settings;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    final SeekBar fontSize = (SeekBar) view.findViewById(R.id.fontSizeSeekBar);
                    final TextView fontSizeValue = (TextView) view.findViewById(R.id.fontSizeValue);
                    // The seek bar maps progress to size by adding 10, so a stored size of 18
                    // gives progress 8 and progress 0 means size 10. The progress is set before
                    // the listener is attached, so restoring it does not save.
                    fontSize.setProgress(settings.defaultFontSize - 10);
                    applyTextSize(settings.defaultFontSize);
                    fontSizeValue.setText(String.format("%s", settings.defaultFontSize));
                    // Here this is the adapter, which is stored in the listener's adapter field.
                    fontSize.setOnSeekBarChangeListener(new SizeChangeListener(this, fontSizeValue, settings));

                    // These slide views are resized and given new images by the showBigIcons
                    // listener below.
                    final ImageView ivImageToggle1 = view.findViewById(R.id.ivImageToggle1);
                    final ImageView ivImageToggle2 = view.findViewById(R.id.ivImageToggle2);
                    final ImageView ivImageToggle3 = view.findViewById(R.id.ivImageToggle3);

                    final ImageView ivImageSettings = view.findViewById(R.id.ivImageSettings);
                    final ImageView ivImagePrintToPDF = view.findViewById(R.id.ivImagePrintToPDF);
                    final ImageView ivImageBackupRestore = view.findViewById(R.id.ivImageBackupRestore);
                    final ImageView ivImageNotebookDashboard = view.findViewById(R.id.ivImageNotebookDashboard);
                    final ImageView ivImageFindReplace = view.findViewById(R.id.ivImageFindReplace);
                    final ImageView ivImageNotebookDashboardNoText = view.findViewById(R.id.ivImageNotebookDashboardNoText);

                    final ImageView ivImageSetReminder = view.findViewById(R.id.ivImageSetReminder);
                    final ImageView ivImageCancelReminder = view.findViewById(R.id.ivImageCancelReminder);
                    final ImageView ivImageSetFinalized = view.findViewById(R.id.ivImageSetFinalized);
                    final ImageView ivImageSetPinned = view.findViewById(R.id.ivImageSetPinned);
                    final ImageView ivImageSetPrivate = view.findViewById(R.id.ivImageSetPrivate);
                    final ImageView ivImagePlayAll = view.findViewById(R.id.ivImagePlayAll);
                    final ImageView ivImageFavouriteStar = view.findViewById(R.id.ivImageFavouriteStar);
                    final ImageView ivImageAddShortcut = view.findViewById(R.id.ivImageAddShortcut);
                    final ImageView ivImageAddFavouriteNote = view.findViewById(R.id.ivImageAddFavouriteNote);
                    final TextView tvSettingsSize = view.findViewById(R.id.tvSettingsSize);

                    // Attached before the switch is restored below, so restoring a checked state
                    // fires this listener, saves the row and applies the large icon set when the
                    // page loads.
                    showBigIcons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            if (isChecked == true) {
                                settings.showBigIcons = 1;
                                settings.save();
                                Utility.currentSettings = settings;
                            } else {
                                settings.showBigIcons = 0;
                                settings.save();
                                Utility.currentSettings = settings;
                            }

                            try {
                                int size;
                                int width;
                                // Big icons use a height of dim_24 and a width from another
                                // dimension resource; small icons use a height of dim_20 and a
                                // width of dim_16. Each dimension is cast to whole pixels.
                                if (settings.showBigIcons == 1) {
                                    size = (int) getResources().getDimension(R.dimen.dim_24);
                                    width = (int) getResources().getDimension(2131166217);
                                } else {
                                    size = (int) getResources().getDimension(R.dimen.dim_20);
                                    width = (int) getResources().getDimension(R.dimen.dim_16);
                                }
                                // setViewSize takes the height before the width, so size becomes
                                // the height of each view.
                                setViewSize(ivImageToggle1, size, width);
                                setViewSize(ivImageToggle2, size, width);
                                setViewSize(ivImageToggle3, size, width);

                                setViewSize(ivImageSettings, size, width);
                                setViewSize(ivImagePrintToPDF, size, width);
                                setViewSize(ivImageBackupRestore, size, width);
                                setViewSize(ivImageNotebookDashboard, size, width);
                                setViewSize(ivImageFindReplace, size, width);
                                setViewSize(ivImageNotebookDashboardNoText, size, width);

                                setViewSize(ivImageSetReminder, size, width);
                                setViewSize(ivImageCancelReminder, size, width);
                                setViewSize(ivImageSetFinalized, size, width);
                                setViewSize(ivImageSetPinned, size, width);
                                setViewSize(ivImageSetPrivate, size, width);
                                setViewSize(ivImagePlayAll, size, width);
                                setViewSize(ivImageFavouriteStar, size, width);
                                setViewSize(ivImageAddShortcut, size, width);
                                setViewSize(ivImageAddFavouriteNote, size, width);
                                // The size label gets the same height, and -2 is
                                // ViewGroup.LayoutParams.WRAP_CONTENT, so its width follows its
                                // text.
                                setViewSize(tvSettingsSize, size, -2);

                                // Each branch swaps the image of every icon view to the set that
                                // matches the chosen size; any failure in resizing or swapping is
                                // ignored by the empty catch.
                                if (settings.showBigIcons == 1) {
                                    ivImageToggle1.setImageResource(R.drawable.ic_baseline_vertical_align_top_24);
                                    ivImageToggle2.setImageResource(R.drawable.bcsn_go_top_circle);

                                    ivImageToggle3.setImageResource(R.drawable.ic_baseline_vertical_align_bottom_24);
                                    ivImageSettings.setImageResource(R.drawable.bcsn_settings_apps);

                                    ivImagePrintToPDF.setImageResource(R.drawable.ic_baseline_list_alt_24);
                                    ivImageBackupRestore.setImageResource(R.drawable.baseline_backup_24);

                                    ivImageNotebookDashboard.setImageResource(R.drawable.outline_space_dashboard_24);
                                    ivImageFindReplace.setImageResource(R.drawable.ic_baseline_shuffle_24);

                                    ivImageNotebookDashboardNoText.setImageResource(R.drawable.bcsn_done_24);
                                    ivImageSetReminder.setImageResource(R.drawable.ic_baseline_notification_add_24);

                                    ivImageCancelReminder.setImageResource(R.drawable.bcsn_notification_add_off);
                                    ivImageSetFinalized.setImageResource(R.drawable.bcsn_check_circle_unchecked);

                                    ivImageSetPinned.setImageResource(R.drawable.bcsn_pinned_true);
                                    ivImageSetPrivate.setImageResource(R.drawable.baseline_lock_open_24);

                                    ivImagePlayAll.setImageResource(R.drawable.outline_library_music_24);
                                    ivImageFavouriteStar.setImageResource(R.drawable.baseline_star_outline_24);

                                    ivImageAddShortcut.setImageResource(R.drawable.baseline_format_list_numbered_24);
                                    ivImageAddFavouriteNote.setImageResource(R.drawable.ic_baseline_person_outline_24);


                                } else {
                                    ivImageToggle1.setImageResource(R.drawable.secure_74);
                                    ivImageToggle2.setImageResource(R.drawable.secure_57);
                                    ivImageToggle3.setImageResource(R.drawable.secure_77);

                                    ivImageSettings.setImageResource(R.drawable.tw__ic_logo_default);
                                    ivImagePrintToPDF.setImageResource(R.drawable.round_list_alt_24);
                                    ivImageBackupRestore.setImageResource(R.drawable.baseline_backup_24);
                                    ivImageNotebookDashboard.setImageResource(R.drawable.slideshow_24);

                                    ivImageFindReplace.setImageResource(R.drawable.ic_baseline_inventory_24);
                                    ivImageNotebookDashboardNoText.setImageResource(R.drawable.outline_facebook_24);
                                    ivImageSetReminder.setImageResource(R.drawable.fp_button_round);
                                    ivImageCancelReminder.setImageResource(R.drawable.round_arrow_upward_24);

                                    ivImageSetFinalized.setImageResource(R.drawable.ballmer_and_gates_walk_into_17);
                                    ivImageSetPinned.setImageResource(R.drawable.baseline_done_all_24);
                                    ivImageSetPrivate.setImageResource(R.drawable.new_collage_56);
                                    ivImagePlayAll.setImageResource(R.drawable.ic_baseline_content_paste_24);

                                    ivImageFavouriteStar.setImageResource(R.drawable.outline_intersection_24);
                                    ivImageAddShortcut.setImageResource(R.drawable.login_96);
                                    ivImageAddFavouriteNote.setImageResource(R.drawable.round_more_vert_24);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });

                    // setChecked fires the listener above only when it changes the switch, so a
                    // stored 0 on a switch that is already unchecked writes nothing.
                    if (settings.showBigIcons == 1) {
                        showBigIcons.setChecked(true);
                    } else {
                        showBigIcons.setChecked(false);
                    }


                    // Turning the switch on does anything only while the stored flag is 0. Both
                    // on-paths set the flag to 1 and clear the do-not-ask flag; without the
                    // permission, the row is saved first and then handed to a confirmation dialog.
                    autoBackupOnExitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            if (isChecked == true) {
                                if (settings.autoBackupOnExit == 0) {
                                    boolean success = PermissionHelper.isGranted(WelcomeActivity.this);
                                    if (success == true) {
                                        settings.autoBackupOnExit = 1;
                                        settings.autoBackupDoNotAskAgain = 0;
                                        settings.save();
                                        Utility.currentSettings = settings;
                                    } else {
                                        settings.autoBackupOnExit = 1;
                                        settings.autoBackupDoNotAskAgain = 0;
                                        settings.save();
                                        Utility.currentSettings = settings;
                                        Utility.showConfirmDialog(WelcomeActivity.this, settings);
                                    }
                                }

                            } else {
                                // Turning it off stores both flags in one save: backup off and
                                // do-not-ask set to 1.
                                settings.autoBackupOnExit = 0;
                                settings.autoBackupDoNotAskAgain = 1;
                                settings.save();
                                Utility.currentSettings = settings;
                            }
                        }
                    });
                    // Restored after the listener is attached, so a stored 1 fires it, but the
                    // inner check against 0 keeps it from saving again or showing the dialog.
                    if (settings.autoBackupOnExit == 1) {
                        autoBackupOnExitSwitch.setChecked(true);
                    } else {
                        autoBackupOnExitSwitch.setChecked(false);
                    }


                } catch (Exception e) {

                }
            }

            return view;
        }

        @Override
        public int getCount() {
            // The page count comes straight from pageLayouts, so adding a layout id there adds
            // both a page and a dot.
            return pageLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Matches because instantiateItem returns the page view itself as its key.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added; if the pager creates the slide
            // again, it is rebuilt and its settings are reloaded.
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Applies the seek bar value to the preview editor and to the shared settings row on every
     * change, including each step of a drag.
     */
    class SizeChangeListener implements SeekBar.OnSeekBarChangeListener {
        final TutorialPagerAdapter adapter;
        final TextView label;
        final TaskNotesDatabase.Settings2 settings;
        /**
         * Holds the latest progress value, written on each change.
         */
        int lastProgress = 0;

        SizeChangeListener(TutorialPagerAdapter adapter, TextView label, TaskNotesDatabase.Settings2 settings) {
            this.adapter = adapter;
            this.label = label;
            this.settings = settings;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastProgress = progress;
                            int size = progress + 10;

                            applyTextSize(size);

                            label.setText(String.format("%s", size));
                            settings.defaultFontSize = size;
                            settings.save();
                            Utility.currentSettings = settings;
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                });
            } catch (Exception e) {
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // No action needed
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // No action needed
        }
    }

    /**
     * Sets the preview editor's text size; it throws if noteEditor is still null, that is, before
     * slide 0 has been instantiated.
     */
    final void applyTextSize(Integer size) {

        noteEditor.setTextSize(size);
    }

    /**
     * Has the same precondition as applyTextSize: noteEditor must already be assigned.
     */
    private void applyTypeface(Typeface type) {

        noteEditor.setTypeface(type);
    }

    /**
     * Writes both dimensions into the view's existing layout params and sets them again so the
     * change is laid out. A null view, or one without layout params, throws; the exception is
     * ignored and that view stays as it was.
     */
    private void setViewSize(View view, int height, int width) {
        try {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        } catch (Exception e) {

        }
    }


    /**
     * Replaces every dot on each call rather than recoloring them, and takes both colors from
     * resource arrays indexed by the current page, so those arrays need at least as many entries
     * as there are pages. Example: one page and currentPage 0 give a single bullet drawn in the
     * active color at index 0.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[pageLayouts.length];

        int activeColor = getResources().getIntArray(R.array.array_dot_active)[currentPage];
        int inactiveColor = getResources().getIntArray(R.array.array_dot_inactive)[currentPage];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inactiveColor);
            dotsLayout.addView(dots[i]);
        }

        // The length check keeps an empty page list from indexing dots; currentPage must still be
        // below the page count.
        if (dots.length > 0)
            dots[currentPage].setTextColor(activeColor);
    }

    /**
     * Lets the window paint behind the status bar and makes that bar transparent, to go with the
     * fullscreen layout flags set in onCreate.
     */
    private void setTransparentStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Adds an offset to the pager's current item; the next button passes 1 to get the page after
     * the visible one.
     */
    private int getRelativeItem(int position) {
        return viewPager.getCurrentItem() + position;
    }

    /**
     * A DIRECT_RUN launch only closes this screen. Any other launch starts TaskNotesActivity first
     * and then finishes, so the welcome screen does not stay behind it.
     */
    private void openMain() {
        if (sharedText != null && sharedText.equals("DIRECT_RUN")) {
            finish();
        } else {
            Intent main = new Intent(this, TaskNotesActivity.class);
            startActivityChecked(WelcomeActivity.this, main);
            finish();
        }
    }

    /**
     * Request 73 handles a folder picked from the document tree and request 26 a possible theme
     * change; any exception in either ends in Utility.handleException.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 73) {
                // A cancelled or failed pick stops here, before storage is initialized.
                if (resultCode != RESULT_OK) {
                    return;
                }

                try {
                    if (data != null) {

                        Uri uri = data.getData();
                        Utility.grantUriAccess(WelcomeActivity.this, uri);
                        DocumentFile dir = DocumentFile.fromTreeUri(WelcomeActivity.this, uri);

                        // Only an existing, writable directory is considered. A folder named
                        // exactly "Backup" has its URI stored; any other name only shows a toast,
                        // and nothing is stored.
                        if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {
                            String folderName = dir.getName();
                            if (folderName.equals("Backup")) {
                                PermissionHelper.saveBackupFolderUri(WelcomeActivity.this, uri.toString());
                            } else {
                                Toast.makeText(getApplicationContext(), String.format("%s %s", getString(R.string.backup_folder), getString(R.string.selected)), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // Storage is initialized with isFirstLaunch true after any OK result, even
                    // when data is null or no folder was stored.
                    boolean isFirstLaunch = true;
                    Utility.initStorage(this, Utility.currentSettings, isFirstLaunch);

                } catch (Exception e) {
                    Utility.handleException(e);
                }

            } else if (requestCode == 26) {
                // A theme id or theme mode that differs from Utility.lastSelectedId or
                // Utility.lastPosition reapplies the theme and recreates the activity; unchanged
                // values leave the screen as it is.
                if (Utility.currentSettings.themeId != Utility.lastSelectedId || Utility.currentSettings.themeMode != Utility.lastPosition) {
                    ThemeHelper.applyTheme(WelcomeActivity.this, true);
                    if (Utility.currentSettings.themeMode == -1) {
                        recreate();
                    } else {
                        recreate();
                    }
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    /**
     * Applies the theme before any content is set, and calls IconEntry.ensureIconMap and
     * FontOption.getFonts up front, before the slide that reads the font map is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this, true);

        IconEntry.ensureIconMap();
        FontOption.getFonts();
        helper = new PreferencesHelper(this);

        Intent intent = this.getIntent();
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        try {
            firstRun = intent.getBooleanExtra("isFirstRun", false);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // Only the DIRECT_RUN launch shows the welcome UI; its layout flags let the content extend
        // under the status bar, which setTransparentStatusBar later makes see-through.
        if (sharedText != null && (sharedText.equals("DIRECT_RUN"))) {
            View decorView = WelcomeActivity.this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setContentView(R.layout.activity_welcome);

            ThemeHelper.applyTheme(this, true);

            try {
                if (firstRun == false) {
                    // Ad setup failures are reported through Utility.handleException and leave
                    // adView null, so the rest of the screen is still built.
                    adView = AdBannerHelper.initBannerAd(this);
                } else {
                    adView = AdBannerHelper.initBannerAd(this);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }

            viewPager = (ViewPager) findViewById(R.id.view_pager);
            dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);

            skipButton = (Button) findViewById(R.id.btn_skip);
            nextButton = (Button) findViewById(R.id.btn_next);
            // A single slide, so the dots, the paging and the last-page checks all work with one
            // page.
            pageLayouts = new int[]{R.layout.welcome_slide1};


            // Called before the adapter is set, since it needs only dotsLayout and pageLayouts,
            // both assigned above.
            updateDots(0);
            setTransparentStatusBar();
            pagerAdapter = new TutorialPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);

            // Skip leaves the welcome flow through openMain from any page.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMain();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with one slide and page 0 showing, next gives 1, which is not below
                    // the length 1, so the button opens the main screen; with more slides it only
                    // advances.
                    int current = getRelativeItem(1);
                    if (current < pageLayouts.length) {
                        viewPager.setCurrentItem(current);
                    } else {
                        openMain();
                    }
                }
            });
        } else {
            // Launches without DIRECT_RUN never set a content view; they leave through openMain at
            // once.
            openMain();
            finish();
        }
    }

    /**
     * Destroys the banner only when one was created; any failure during that is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {

        }
    }

    /**
     * For request 77, an empty result or a first result other than granted shows a denial toast,
     * while a grant initializes storage with isFirstLaunch false. Other request codes, and any
     * exception, go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        try {
            if (requestCode == 77) {
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.access_wallpaper_denied, Toast.LENGTH_LONG).show();
                } else {
                    boolean isFirstLaunch = false;
                    Utility.initStorage(this, Utility.currentSettings, isFirstLaunch);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Static helper usable with any Context: it writes a fixed debug line through Logger, then
     * starts the intent unless it is null, in which case it returns without starting anything.
     */
    public static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
