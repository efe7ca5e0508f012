/*
 * Lets the user pick one of their notes and set how a home-screen widget looks, then stores that
 * choice as a widget record keyed by the widget id from the launching intent. onCreate builds the
 * views and maps a few stored list layouts onto ones this screen supports. It then either puts the
 * list behind a biometric, password, PIN or pattern check or loads it at once; each successful
 * path ends in reloadNotes, which runs loadNotes on the UI thread. loadNotes fills noteData, has
 * setupListView install the adapter for the current layout, and then restores any earlier settings
 * for the widget. Tapping a note sets selectedNote and highlights it through scrollToNote, and the
 * confirm button passes selectedNote to saveWidgetConfiguration. Style, transparency and the
 * option checkbox are gated on Utility.isProUser, and billing callbacks update ads and the Pro
 * badges.
 */
package com.norvezo.tasknotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.billing.BillingManager;
import app.billing.PurchaseListener;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import app.tasknotes.rx.RxWrappers;
import app.tasknotes.rx.TaskRunner;
import io.reactivex.rxjava3.core.SingleObserver;
import app.rx.schedulers.Schedulers;
import app.analytics.AnalyticsLogger;
import app.analytics.AdBannerHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jetradar.desertplaceholder.DesertPlaceholder;
import com.safedk.android.utils.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SelectNoteActivity
 *
 * Configuration screen for a note widget. Shows the user's notes in the layout style chosen
 * in the settings, lets the user pick a note and customize the widget (style swatch,
 * transparency and an option checkbox, both locked for free users), and saves the
 * configuration for the widget id passed in the intent.
 */
public class SelectNoteActivity extends LocalizationAppCompatActivity implements ItemMenuListener, CheckBoxListener {

    /**
     * Hosts the note list. The adapter class installed here depends on the layout setting, and
     * scrollToNote casts getAdapter() back to that same class, so setupListView and scrollToNote
     * must agree case by case.
     */
    private RecyclerView recyclerView;
    /**
     * Made visible by setupListView when noteData.taskList is null or empty, and hidden otherwise.
     */
    private DesertPlaceholder emptyPlaceholder;

    // ---- Pro upsell UI ----
    ImageView proBadge1, proBadge2, proBadge3;
    /**
     * Progress is treated as a percentage of the stored transparency: saving divides it by 100 and
     * restoring multiplies by 100. For example, a progress of 35 is stored as 0.35, and a stored
     * 0.35 comes back as 35.
     */
    private SeekBar transparencySeekBar;
    /**
     * A checked box is saved as widgetType 1 and an unchecked one as 0. restoreWidgetSelection
     * sets it from a stored record.
     */
    private CheckBox optionCheckBox;

    // ---- Shared settings ----
    TaskNotesDatabase repository;
    /**
     * First row of the stored Settings2 rows, loaded in onCreate and also published as
     * Utility.currentSettings. The lock checks and scrollToNote read this object, while
     * setupListView reloads its own copy from the store.
     */
    TaskNotesDatabase.Settings2 settings;

    // ---- Data ----
    private ImportedData noteData = null;

    // ---- Note chosen for the widget ----
    private TaskNotesDatabase.Note selectedNote;

    // ---- Color swatch views ----
    CircleImageView colorSwatch0;
    /**
     * Swatch n stands for style value n, from colorSwatch0 for style 0 up to colorSwatch26 for
     * style 26. The click listener, selectStyle, resetBorders and onCreate each list every swatch
     * by hand, so a new swatch has to be added to all four.
     */
    CircleImageView colorSwatch1;
    CircleImageView colorSwatch2;
    CircleImageView colorSwatch3;
    CircleImageView colorSwatch4;
    CircleImageView colorSwatch5;
    CircleImageView colorSwatch6;
    CircleImageView colorSwatch7;
    CircleImageView colorSwatch8;
    CircleImageView colorSwatch9;
    CircleImageView colorSwatch10;
    CircleImageView colorSwatch11;
    CircleImageView colorSwatch12;
    CircleImageView colorSwatch13;
    CircleImageView colorSwatch14;
    CircleImageView colorSwatch15;
    CircleImageView colorSwatch16;
    CircleImageView colorSwatch17;
    CircleImageView colorSwatch18;
    CircleImageView colorSwatch19;
    CircleImageView colorSwatch20;
    CircleImageView colorSwatch21;
    CircleImageView colorSwatch22;
    CircleImageView colorSwatch23;
    CircleImageView colorSwatch24;
    CircleImageView colorSwatch25;
    CircleImageView colorSwatch26;

    // Scroll container holding the swatches
    HorizontalScrollView colorScrollView;
    /**
     * Saves the current note and appearance for the widget through confirmSelection.
     */
    private MaterialButton confirmButton;
    /**
     * Opens the main notes screen with request code 55, so that onActivityResult reloads the list
     * when the user returns.
     */
    private FloatingActionButton addNoteFab;

    /** True once we've shown the upsell dialog for the current transparency session. */
    private boolean upsellShown = false;
    /**
     * Set while saving: 0 when the intent has no extras, otherwise the intent's widget id.
     */
    int widgetId;
    /**
     * Holds the subscription made by each loadNotes call. onDestroy clears and disposes it, which
     * cancels a load that is still in flight.
     */
    CompositeDisposable disposables;

    // ---- Biometric authentication ----
    BiometricPrompt biometricPrompt = null;
    /**
     * Set when the fingerprint lock is on and cleared once authentication succeeds. onResume
     * prompts again only while it is still set.
     */
    boolean biometricRequired = false;

    /**
     * Replaced by a new instance on each setupBilling call. onDestroy ends the connection of the
     * instance held at that moment.
     */
    BillingManager billingManager;
    /**
     * While true, highlightSwatch also scrolls the swatch bar to bring the highlighted swatch into
     * view. Only restoreWidgetSelection turns it on, and only around its own selectStyle call;
     * taps turn it off.
     */
    boolean scrollOnSelect = false;

    /**
     * Created by AdBannerHelper.initBannerAd in onCreate. updateAdVisibility looks it up by view
     * id if it is still null.
     */
    private MaxAdView adView;

    /** Tracks which style the user has selected. */
    private int selectedStyle = 0;

    // ---- Click listener shared across all style swatches ----
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        // Shared by all 27 swatches. It turns the tapped view's id into a style index, stores that
        // index in selectedStyle, and redraws the highlight through selectStyle.
        @Override
        public void onClick(View v) {
            // All style options are locked behind Pro -- redirect to the upsell dialog
            if (!Utility.isProUser()) {
                Utility.showProUpgrade(SelectNoteActivity.this, Utility.pro_upgrade_type.customize_widgets);
                return;
            }

            // A tapped swatch is already on screen, so the highlight is drawn without scrolling
            // the bar.
            scrollOnSelect = false;
            // Example: tapping colorSwatch7 sets selectedStyle to 7, and saveWidgetConfiguration
            // later stores that as pushpinType 7. R.id.colorSwatch has no number in its name and
            // maps to style 0.
            switch (v.getId()) {
                case R.id.colorSwatch:  selectedStyle = 0;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch1: selectedStyle = 1;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch2: selectedStyle = 2;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch3: selectedStyle = 3;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch4: selectedStyle = 4;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch5: selectedStyle = 5;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch6: selectedStyle = 6;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch7: selectedStyle = 7;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch8: selectedStyle = 8;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch9: selectedStyle = 9;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch10: selectedStyle = 10;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch11: selectedStyle = 11;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch12: selectedStyle = 12;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch13: selectedStyle = 13;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch14: selectedStyle = 14;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch15: selectedStyle = 15;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch16: selectedStyle = 16;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch17: selectedStyle = 17;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch18: selectedStyle = 18;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch19: selectedStyle = 19;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch20: selectedStyle = 20;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch21: selectedStyle = 21;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch22: selectedStyle = 22;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch23: selectedStyle = 23;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch24: selectedStyle = 24;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch25: selectedStyle = 25;  selectStyle(selectedStyle); break;
                case R.id.colorSwatch26: selectedStyle = 26;  selectStyle(selectedStyle); break;
                // Any view id not listed above falls back to style 0.
                default: selectedStyle = 0; selectStyle(selectedStyle); break;
            }
        }
    };

    @Override
    public void onItemClick(View view, final int position) {
        // Not used on this screen
    }

    /**
     * The position indexes noteData.taskList, which is the same list the adapter received. In
     * RemindersView that list has already been filtered and sorted by setupListView, so the
     * positions still match the rows.
     */
    @Override
    public void onCheckChanged(final CheckBox view, final int position) {
        // Remembers the tapped note for confirmSelection. Passing false to scrollToNote only moves
        // the highlight and does not scroll.
        selectedNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
        scrollToNote(selectedNote.id, false);
    }

    @Override
    public void onCheckClicked(final CheckBox view, final int position) {
        // Has the same effect as onCheckChanged, so either adapter callback selects the note.
        selectedNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
        scrollToNote(selectedNote.id, false);
    }


    /**
     * The lock screens started in onCreate reuse the Utility constants typeVideo, checkedListCode
     * and itemsPerPage as request codes for password, PIN and pattern. On any result other than
     * RESULT_OK the app exits, so the list is loaded only after the lock screen reports success.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == Utility.typeVideo) {
                // Password protection authentication result
                if (resultCode == RESULT_OK) {
                    reloadNotes();
                } else {
                    ExitActivity.exitApplication(this);
                }
            } else if (requestCode == Utility.checkedListCode) {
                // PIN protection authentication result
                if (resultCode == RESULT_OK) {
                    reloadNotes();
                } else {
                    ExitActivity.exitApplication(this);
                }
            } else if (requestCode == Utility.itemsPerPage) {
                // Pattern protection authentication result
                if (resultCode == RESULT_OK) {
                    reloadNotes();
                } else {
                    ExitActivity.exitApplication(this);
                }
            } else if (requestCode == 55) {
                // Returned from the screen opened by the FAB -- reload the list
                reloadNotes();
            }
        } catch (Exception e) {
            // Exceptions from reloading or exiting are passed to Utility.handleException instead
            // of reaching the framework.
            Utility.handleException(e);
        }
    } //end onActivityResult


    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with an empty intent that carries no widget id; only
        // saveWidgetConfiguration puts the id into a result.
        Intent resultValue = new Intent();
        setResult(RESULT_OK, resultValue);
        // Finish the activity when returning to the previous activity.
        finish();

        super.onBackPressed();
        overridePendingTransition(2130771980, 2130771981);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views pick it up.
        ThemeHelper.applyTheme(this, true);
        setContentView(2131558446);
        IconEntry.ensureIconMap();
        FontOption.getFonts();
        this.setTitle(getString(2131952423));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            this.setSupportActionBar(toolbar);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        try {
            // Assumes the toolbar's first child is its title TextView. If it is not, the cast
            // throws and the exception is only reported, so the title keeps its default size.
            TextView toolbarTextView = (TextView) toolbar.getChildAt(0);
            toolbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // getSupportActionBar returns the toolbar that was just set as the action bar.
        final ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeAsUpIndicator(2131231445);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);


        Utility.styleToolbar(this, toolbar);

        repository = TaskNotesDatabase.getInstance();
        try {
            // Takes the first row of the stored settings. If the store is empty or the load
            // throws, settings stays null, and the later reads of its fields in this method are
            // left without a value.
            settings = (TaskNotesDatabase.Settings2) repository.new Settings2().loadAll().get(0);
            // Publishes the loaded settings through the static Utility.currentSettings.
            Utility.currentSettings = settings;

        } catch (Exception e){
            Utility.handleException(e);
        }

        try {
            noteData = new ImportedData();
            disposables = new CompositeDisposable();
            // Utility.cache3 is a static map. It is created only when absent, so entries added
            // elsewhere are kept.
            if (Utility.cache3 == null)
                Utility.cache3 = new HashMap<>();

        } catch (Exception e) {
            Utility.handleException(e);
        }

        try
        {
            // Maps layouts this screen has no adapter for onto ones it has: CompactView becomes
            // ListView, and DetailsView or CheckedListView become TilesView. saveUpdated stores
            // the change, so the rewritten value is also what setupListView reads back from the
            // store.
            if (settings.viewSetting.equals("CompactView"))
            {
                settings.viewSetting = "ListView";
                settings.saveUpdated();
            }
            if (settings.viewSetting.equals("DetailsView") || settings.viewSetting.equals("CheckedListView")) {
                settings.viewSetting = "TilesView";
                settings.saveUpdated();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // The banner is set up before any lock branch runs, so it is created even while the notes
        // wait for authentication.
        adView = AdBannerHelper.initBannerAd(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        try {
            // The spacing decoration is added only when the list has none yet. The fingerprint
            // branch and onResume repeat this guard, so the spacing is not applied twice.
            if (recyclerView.getItemDecorationCount() == 0) {
                int space = (int) getResources().getDimension(2131165442);
                recyclerView.addItemDecoration(new ItemSpacingDecoration(space));
            }
        } catch (Exception ex) {

        }


        // Initialize the placeholder view
        emptyPlaceholder = findViewById(R.id.empty_placeholder);
        // Hidden until setupListView knows whether there are any notes.
        emptyPlaceholder.setVisibility(View.GONE);

        proBadge1 = findViewById(R.id.proBadge);
        proBadge2 = findViewById(R.id.proBadge2);
        proBadge3 = findViewById(R.id.proBadge3);
        // Badges mark the three locked controls for free users. updateProBadges repeats this check
        // after a purchase.
        if (!Utility.isProUser()) {
            proBadge3.setVisibility(View.VISIBLE);
            proBadge1.setVisibility(View.VISIBLE);
            proBadge2.setVisibility(View.VISIBLE);
        } else {
            proBadge3.setVisibility(View.GONE);
            proBadge1.setVisibility(View.GONE);
            proBadge2.setVisibility(View.GONE);
        }
        transparencySeekBar = (SeekBar) findViewById(R.id.transparencySeekBar);
        optionCheckBox = (CheckBox) findViewById(R.id.optionCheckBox);
        // For a free user, ticking the box is undone inside the listener and the upgrade dialog
        // opens instead. For a Pro user the listener changes nothing.
        optionCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The option is locked for free users
            if (!Utility.isProUser()) {
                optionCheckBox.setChecked(false);
                Utility.showProUpgrade(SelectNoteActivity.this, Utility.pro_upgrade_type.customize_widgets);
            }
            // For Pro users the checkbox works normally with no change needed
        });
        // Pro users start with the option on. restoreWidgetSelection may change it later from a
        // stored record.
        if (Utility.isProUser()) {
            optionCheckBox.setChecked(true);
        }

        // Only changes made by the user are blocked. setProgress calls from code, such as the
        // reset here and the restore in restoreWidgetSelection, report fromUser as false and pass
        // through.
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Free users: reset slider to 0 and show upsell dialog
                if (fromUser && !Utility.isProUser()) {
                    // The reset comes from code, so the nested onProgressChanged call sees
                    // fromUser false and does nothing, which avoids a loop.
                    seekBar.setProgress(0);
                    // A single drag can fire many progress events. upsellShown limits the dialog
                    // to one per drag until onStopTrackingTouch clears the flag.
                    if (!upsellShown) {
                        upsellShown = true;
                        Utility.showProUpgrade(SelectNoteActivity.this, Utility.pro_upgrade_type.customize_widgets);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reset upsell flag for the next slider grab
                upsellShown = false;
            }

        });

        confirmButton= (MaterialButton) findViewById((R.id.confirm_button));
        colorScrollView = (HorizontalScrollView) findViewById(R.id.color_scroll_view);

        colorSwatch0 = findViewById(R.id.colorSwatch);
        colorSwatch1 = findViewById(R.id.colorSwatch1);
        colorSwatch2 = findViewById(R.id.colorSwatch2);
        colorSwatch3 = findViewById(R.id.colorSwatch3);
        colorSwatch4 = findViewById(R.id.colorSwatch4);
        colorSwatch5 = findViewById(R.id.colorSwatch5);
        colorSwatch6 = findViewById(R.id.colorSwatch6);
        colorSwatch7 = findViewById(R.id.colorSwatch7);
        colorSwatch8 = findViewById(R.id.colorSwatch8);
        colorSwatch9 = findViewById(R.id.colorSwatch9);
        colorSwatch10 = findViewById(R.id.colorSwatch10);
        colorSwatch11 = findViewById(R.id.colorSwatch11);
        colorSwatch12 = findViewById(R.id.colorSwatch12);
        colorSwatch13 = findViewById(R.id.colorSwatch13);
        colorSwatch14 = findViewById(R.id.colorSwatch14);
        colorSwatch15 = findViewById(R.id.colorSwatch15);
        colorSwatch16 = findViewById(R.id.colorSwatch16);
        colorSwatch17 = findViewById(R.id.colorSwatch17);
        colorSwatch18 = findViewById(R.id.colorSwatch18);
        colorSwatch19 = findViewById(R.id.colorSwatch19);
        colorSwatch20 = findViewById(R.id.colorSwatch20);
        colorSwatch21 = findViewById(R.id.colorSwatch21);
        colorSwatch22 = findViewById(R.id.colorSwatch22);
        colorSwatch23 = findViewById(R.id.colorSwatch23);
        colorSwatch24 = findViewById(R.id.colorSwatch24);
        colorSwatch25 = findViewById(R.id.colorSwatch25);
        colorSwatch26 = findViewById(R.id.colorSwatch26);

        // Every swatch shares colorClickListener, which tells them apart by view id.
        colorSwatch0.setOnClickListener(colorClickListener);
        colorSwatch1.setOnClickListener(colorClickListener);
        colorSwatch2.setOnClickListener(colorClickListener);
        colorSwatch3.setOnClickListener(colorClickListener);
        colorSwatch4.setOnClickListener(colorClickListener);
        colorSwatch5.setOnClickListener(colorClickListener);
        colorSwatch6.setOnClickListener(colorClickListener);
        colorSwatch7.setOnClickListener(colorClickListener);
        colorSwatch8.setOnClickListener(colorClickListener);
        colorSwatch9.setOnClickListener(colorClickListener);
        colorSwatch10.setOnClickListener(colorClickListener);
        colorSwatch11.setOnClickListener(colorClickListener);
        colorSwatch12.setOnClickListener(colorClickListener);
        colorSwatch13.setOnClickListener(colorClickListener);
        colorSwatch14.setOnClickListener(colorClickListener);
        colorSwatch15.setOnClickListener(colorClickListener);
        colorSwatch16.setOnClickListener(colorClickListener);
        colorSwatch17.setOnClickListener(colorClickListener);
        colorSwatch18.setOnClickListener(colorClickListener);
        colorSwatch19.setOnClickListener(colorClickListener);
        colorSwatch20.setOnClickListener(colorClickListener);
        colorSwatch21.setOnClickListener(colorClickListener);
        colorSwatch22.setOnClickListener(colorClickListener);
        colorSwatch23.setOnClickListener(colorClickListener);
        colorSwatch24.setOnClickListener(colorClickListener);
        colorSwatch25.setOnClickListener(colorClickListener);
        colorSwatch26.setOnClickListener(colorClickListener);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        // Started with the OpenFAB extra and action set, and with request code 55 so that
        // returning here reloads the list.
        addNoteFab = (FloatingActionButton) findViewById(R.id.addNoteFab);
        addNoteFab.show();
        addNoteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent cIntent = new Intent(TaskNotesApplication.appContext, TaskNotesActivity.class);
                cIntent.putExtra("OpenFAB", true);
                cIntent.setAction("OpenFAB");
                startActivityForResultSafely(SelectNoteActivity.this, cIntent, 55);
            }
        });

        // Only the first enabled lock is used, checked in this order: fingerprint, password, PIN,
        // pattern. With no lock, the notes load and billing starts here; in the locked branches
        // billing is first set up by onResume.
        if (settings.useFingerprintLock == 1) {
            // Biometric (fingerprint/face) lock is enabled -- delegate authentication to the OS
            // and prevent notes from being loaded until the user authenticates successfully
            biometricRequired = true;
            // Looks up the same list view again and adds the spacing only if onCreate has not
            // already done so.
            recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
            try {
                if (recyclerView.getItemDecorationCount() == 0) {
                    int space = (int) getResources().getDimension(2131165442);
                    recyclerView.addItemDecoration(new ItemSpacingDecoration(space));
                }
            } catch (Exception ex) {

            }
            // Removing the adapter means no notes are shown behind the prompt. reloadNotes
            // installs a new adapter after success.
            recyclerView.setAdapter(null);
            recyclerView.setVisibility(View.VISIBLE);

            // Created once and kept in the field, so onResume reuses the same prompt and callback.
            if (biometricPrompt == null)
                biometricPrompt = new BiometricPrompt(this, backgroundExecutor, authenticationCallback);
            final BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
            biometricPrompt.authenticate(promptInfo);
        } else if (settings.usePassword == 1) {

            // prompt for password
            final Context context = getApplicationContext();
            // The same login screen serves both password and PIN; isPIN false asks it for the
            // password form.
            final Intent intent4 = new Intent(context, loginActivity.class);
            intent4.putExtra("isPIN", false);
            startActivityForResultSafely(this, intent4, Utility.typeVideo);


        } else if (settings.usePin == 1) {

        /** PIN is enabled, prompt for it **/
            final Context context = getApplicationContext();
            final Intent intent5 = new Intent(context, loginActivity.class);
            // isPIN true opens the login screen in PIN mode. Its result comes back under
            // Utility.checkedListCode.
            intent5.putExtra("isPIN", true);
            startActivityForResultSafely(this, intent5, Utility.checkedListCode);


        } else if (settings.usePatternLock == 1) {
            /** Pattern lock is enabled, prompt for a pattern **/

            final Context context = getApplicationContext();

            // The pattern screen's result comes back under Utility.itemsPerPage and is handled in
            // onActivityResult.
            final Intent intent6 = new Intent(context, patternLockActivity.class);
            startActivityForResultSafely(this, intent6, Utility.itemsPerPage);

        } else {
            // With no lock enabled, the notes load at once; reloadNotes still defers the work to a
            // later turn of the UI thread.
            reloadNotes();

            setupBilling();

        }

    }

    @Override
    public void onDestroy()
    {
        // Each release step below has its own try block, so a failure in one still lets the next
        // one run.
        super.onDestroy();
        try {
            // Ends the billing connection opened by the most recent setupBilling call.
            billingManager.endConnection();
        } catch (Exception ex){

        }
        try {
            if (adView != null) {
                // Releases the banner created in onCreate or found by updateAdVisibility.
                adView.destroy();
            }
        } catch (Exception ex) {

        }

        try {
            if (disposables != null) {
                // clear disposes the current subscriptions. dispose then also makes any
                // subscription added later be disposed right away, so a late loadNotes callback
                // cannot add a live one.
                disposables.clear();
                disposables.dispose();
            }
        } catch (Exception ex) {

        }
        // Stops the single thread that runs the biometric callbacks.
        backgroundExecutor.shutdown();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The toolbar's up arrow behaves like the back button, including its RESULT_OK without
            // a widget id.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // setupBilling runs on every resume, replacing the previous manager and starting a new
        // connection.
        super.onResume();

        setupBilling();

        /** Require fingerprint authentication on resume **/
        if (biometricRequired && settings.useFingerprintLock == 1) {
            // Biometric lock is active -- block data loading until the OS confirms the user's identity
            biometricRequired = true;
            // Returning to the screen while a fingerprint check is still pending clears the list
            // and shows the prompt again, using the same steps as onCreate.
            recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
            try {
                if (recyclerView.getItemDecorationCount() == 0) {
                    int space = (int) getResources().getDimension(2131165442);
                    recyclerView.addItemDecoration(new ItemSpacingDecoration(space));
                }
            } catch (Exception ex) {

            }
            recyclerView.setAdapter(null);
            recyclerView.setVisibility(View.VISIBLE);

            if (biometricPrompt == null)
                biometricPrompt = new BiometricPrompt(this, backgroundExecutor, authenticationCallback);
            final BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
            biometricPrompt.authenticate(promptInfo);
        }

        // Logged on every resume, including the first one right after onCreate.
        AnalyticsLogger.logScreenView("SelectNoteForWidget", "SelectNoteActivity");

    }

    /**
     * Builds the list from noteData.taskList. It reads the layout from a freshly loaded settings
     * row, and each layout has its own adapter class and column count. A layout not matched by any
     * case leaves the previous adapter in place. Any exception in the method is caught without a
     * report.
     */
    public void setupListView() {
        try {
            // Reloaded from the store rather than taken from the settings field. It matches the
            // values onCreate normalized because those were saved there.
            final TaskNotesDatabase.Settings2 savedSettings = (TaskNotesDatabase.Settings2) repository.new Settings2().loadAll().get(0);

            // Show the placeholder if there are no notes, otherwise hide it
            try {
                // A null list counts as empty, so the placeholder shows.
                if (noteData.taskList != null && noteData.taskList.size() != 0) {
                    emptyPlaceholder.setVisibility(View.GONE);
                } else {
                    emptyPlaceholder.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }

            // Display the note data using the layout style the user has chosen in settings
            switch(savedSettings.viewSetting){
                case "ListView":
                    // Single-column list
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter5 adapter5 = new NoteListAdapter5(this, noteData.taskList, this,
                            this );

                    MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 1, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManager);

                    recyclerView.setAdapter(adapter5);

                    break;
                case "PhotoContentView":
                    // Two-column grid
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter6 adapter6 = new NoteListAdapter6(this, noteData.taskList, noteData.tagList,
                            this, this, Glide.with(this));

                    MyGridLayoutManager gridLayoutManager2 = new MyGridLayoutManager(this, 2, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManager2);

                    recyclerView.setAdapter(adapter6);
                    adapter6.submitItems();

                    break;
                case "SmartPhotoView":
                    // Two-column staggered grid
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter10 adapter10 = new NoteListAdapter10(this, noteData.taskList, noteData.tagList,
                            this, this, Glide.with(this));

                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

                    recyclerView.setLayoutManager(staggeredGridLayoutManager);

                    recyclerView.setAdapter(adapter10);
                    adapter10.submitItems();

                    break;
                case "GroupsView":
                case "PhotoTilesView":
                    // Two-column tile grid
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter7 adapter = new NoteListAdapter7(this, noteData.taskList, noteData.tagList,
                            this, this, Glide.with(this));

                    MyGridLayoutManager gridLayoutManager3 = new MyGridLayoutManager(this, 2, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManager3);

                    recyclerView.setAdapter(adapter);
                    adapter.submit();

                    break;
                case "BigTilesView":
                    // Large single-column tiles
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter4 adapter4 = new NoteListAdapter4(this, noteData.taskList, noteData.tagList,
                            this, repository, this, Glide.with(this));

                    MyGridLayoutManager gridLayoutManager4 = new MyGridLayoutManager(this, 1, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManager4);

                    recyclerView.setAdapter(adapter4);
                    adapter4.commitItems();

                    break;

                case "FullView":
                    // Full-width single-column notes
                    recyclerView.setVisibility(View.VISIBLE);

                    FullViewAdapter adapterFull = new FullViewAdapter(this, noteData.taskList, this,
                            repository, this, Glide.with(this));

                    MyGridLayoutManager staggeredGridLayoutManagerFull = new MyGridLayoutManager(this, 1, 1, false);

                    recyclerView.setLayoutManager(staggeredGridLayoutManagerFull);

                    recyclerView.setAdapter(adapterFull);

                    break;
                case "TilesView":
                    // Two-column tile grid
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter11 adapter11 = new NoteListAdapter11(this, noteData.taskList,
                            this, this, Glide.with(this));

                    // 2-column grid layout manager
                    MyGridLayoutManager gm = new MyGridLayoutManager(this,2, 1, false);

                    recyclerView.setLayoutManager(gm);

                    recyclerView.setAdapter(adapter11);

                    break;
                case "SmallTilesView":
                    // Dense 3-column tile layout
                    recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter9 adapter9 = new NoteListAdapter9(this, noteData.taskList,
                            this, repository, this, Glide.with(this));

                    MyGridLayoutManager gridLayoutManager6 = new MyGridLayoutManager(this, 3, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManager6);

                    recyclerView.setAdapter(adapter9);

                    break;

                case "RemindersView":
                    // Reminders-only view: remove non-reminder notes, then sort them
                    recyclerView.setVisibility(View.VISIBLE);

                    // ReminderHelper.refreshReminders is called before the list is filtered.
                    ReminderHelper.refreshReminders(this);

                    // Walk the list backwards removing notes that have no associated reminder
                    for (int nr = noteData.taskList.size()-1; nr>=0; nr--)
                    {
                        // Going backwards means each removal shifts only entries already checked.
                        // For example, with displayModes [0, 2, 0], index 2 is removed first and
                        // then index 0, which leaves just the note with mode 2. The removal
                        // changes noteData.taskList itself, so later positions and indexOfNote
                        // refer to the filtered list.
                        if (((TaskNotesDatabase.Note) noteData.taskList.get(nr)).displayMode == 0) {
                            noteData.taskList.remove(nr);
                        }
                    }
                    // Sorted in place with NoteComparator, which keeps positions in the adapter
                    // and in noteData.taskList the same.
                    Collections.sort(noteData.taskList, new NoteComparator(this));

                    final SelectNoteActivity _context2 = this;

                    NoteListAdapter8 adapterReminders2 = new NoteListAdapter8(this, noteData.taskList,
                            repository, _context2, this, true);

                    MyGridLayoutManager gridLayoutManagerReminders2 = new MyGridLayoutManager(this, 1, 1, false);

                    recyclerView.setLayoutManager(gridLayoutManagerReminders2);

                    recyclerView.setAdapter(adapterReminders2);

                    break;
            }


        } catch (Exception e) {

        }

    }


    /**
     * Looks up the note's position in noteData.taskList, clears the current adapter's selection
     * and marks that one row. It scrolls only when isRestore is true. An id not in the list leaves
     * everything unchanged.
     */
    private void scrollToNote(final Integer noteId, Boolean isRestore) {
        try {
            final int index = indexOfNote(noteId);
            // indexOfNote returns -1 when the id is missing, for example after RemindersView has
            // filtered the note out.
            if (index < 0)
                return;
            if (isRestore) {
                // The scroll is delayed by 500 ms on the calling thread's looper, to give the
                // newly installed adapter time to lay out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.getLayoutManager().scrollToPosition(index);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                }, 500);
            }
            // Each case casts the adapter to the class setupListView installs for that layout. If
            // the two switches disagree, the cast throws and the outer catch reports the error.
            switch (settings.viewSetting) {
                case "ListView":
                    final NoteListAdapter5 adapter5 = (NoteListAdapter5) recyclerView.getAdapter();
                    adapter5.clearSelection();
                    adapter5.setSelected(index, true);
                    break;
                case "GroupsView":
                case "PhotoTilesView":
                    final NoteListAdapter7 adapter7 = (NoteListAdapter7) recyclerView.getAdapter();
                    adapter7.clearSelection();
                    adapter7.setItemSelected(index, true);
                    break;
                case "FullView":
                    final FullViewAdapter adapter = (FullViewAdapter) recyclerView.getAdapter();
                    adapter.clearSelection();
                    adapter.setItemSelected(index, true);
                    break;
                case "SmallTilesView":
                    final NoteListAdapter9 adapter9 = (NoteListAdapter9) recyclerView.getAdapter();
                    adapter9.clearSelection();
                    adapter9.setSelected(index, true);
                    break;
                case "TilesView":
                    final NoteListAdapter11 adapter11 = (NoteListAdapter11) recyclerView.getAdapter();
                    adapter11.clearSelection();
                    adapter11.setSelected(index, true);
                    break;
                case "PhotoContentView":
                    final NoteListAdapter6 adapter6 = (NoteListAdapter6) recyclerView.getAdapter();
                    adapter6.clearSelection();
                    adapter6.setItemChecked(index, true);

                    break;
                case "SmartPhotoView":
                    final NoteListAdapter10 adapter10 = (NoteListAdapter10) recyclerView.getAdapter();
                    adapter10.clearCheckedItems();
                    adapter10.setItemChecked(index, true);
                    break;
                case "BigTilesView":
                    final NoteListAdapter4 adapter4 = (NoteListAdapter4) recyclerView.getAdapter();
                    adapter4.clearSelection();
                    adapter4.setSelected(index, true);
                    break;
                case "RemindersView":
                    final NoteListAdapter8 adapter8 = (NoteListAdapter8) recyclerView.getAdapter();
                    adapter8.clearSelection();
                    adapter8.setSelected(index, true);
                    break;

                // onCreate rewrites these layout values, and their cases only leave the highlight
                // unchanged.
                case "DetailsView":
                case "CompactView":
                case "CheckedListView":
                    // No selection highlight needed for these view types
                    break;
            }

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    /**
     * Loads the notes with an empty filter and false flag on the scheduler from
     * Schedulers.getScheduler(), then hands the result to the UI thread. The noteIds arguments are
     * not read.
     */
    public void loadNotes(final int... noteIds) {
        try {
            // Load the notes in the background and show them on the UI thread
            RxWrappers.loadNotesWithFilter("", false, settings).subscribeOn(Schedulers.getScheduler())//Runs on a background thread
                    .observeOn(AndroidSchedulers.mainThread())//Delivers the result on the Android UI thread
                    .subscribe(new SingleObserver() {//Receives the loaded notes
                        @Override
                        public void onSubscribe(final Disposable d) {
                            // Registered in disposables so that onDestroy can cancel a pending
                            // load.
                            disposables.add(d);
                        }

                        // Not an observer callback; it is called only from onSuccess. The order
                        // matters: restoreWidgetSelection calls scrollToNote, which needs the
                        // adapter that setupListView has just installed.
                        public void handleNoteData(final ImportedData data) {
                            // Replaces the whole data object, so all later position lookups use
                            // the new list.
                            noteData = data;
                            TaskRunner.saveNotesAsync(noteData.taskList);
                            setupListView();
                            restoreWidgetSelection();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On error the message is read but not used, so noteData and the list
                            // on screen stay as they were.
                            final String errorMsg = e.getMessage();
                        }

                        @Override
                        public void onSuccess(Object data) {
                            handleNoteData((ImportedData) data);
                        }
                    });
        } catch (Exception e) {

        }
    }




    /**
     * AuthenticationCallback for the Biometric fingerprint/face unlock system.
     * Called once the OS confirms identity (onAuthenticationSucceeded) or
     * when the biometric session ends with an error (onAuthenticationError).
     */
    private BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        // Authentication error - leave the app
        public void onAuthenticationError(final int errorCode, final CharSequence errString) {
            // All three branches act the same way: the negative button, a user cancel and any
            // other error each exit the app and then cancel the prompt. A dismissed prompt
            // therefore never leaves the list open without authentication.
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                ExitActivity.exitApplication(SelectNoteActivity.this);
                if (biometricPrompt != null)
                    biometricPrompt.cancelAuthentication();
            } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                ExitActivity.exitApplication(SelectNoteActivity.this);
                if (biometricPrompt != null)
                    biometricPrompt.cancelAuthentication();
            } else {
                ExitActivity.exitApplication(SelectNoteActivity.this);
                if (biometricPrompt != null)
                    biometricPrompt.cancelAuthentication();
            }
        }
        @Override
         public void onAuthenticationFailed() {
        }

        @Override
        // Authentication succeeded - continue normally
        public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
            // Clearing the flag stops onResume from prompting again. This runs on
            // backgroundExecutor, and reloadNotes moves the loading onto the UI thread.
            biometricRequired = false;
            reloadNotes();
        }
    };

    /** Executor used to dispatch biometric authentication callbacks on a background thread. */
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Builds the BiometricPrompt.PromptInfo from string resources.
     */
    private BiometricPrompt.PromptInfo buildPromptInfo() {
        // The title is two string resources joined by a space. Pressing the negative button
        // produces ERROR_NEGATIVE_BUTTON, which the callback above treats as leaving the app.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(String.format("%s %s",
                        getString(2131951746), getString(2131952115)))
                .setNegativeButtonText(getString(2131952016))
                .build();
    }

    /**
     * Finds the list position of the note with the given ID.
     * Used to scroll the RecyclerView to highlight the user's currently selected note.
     *
     * @param noteId database ID of the note to locate
     * @return zero-based position in noteData.taskList, or -1 if not found
     */
    private int indexOfNote(final Integer noteId) {
        // A linear search that returns the first note whose id equals noteId. Integer.equals
        // compares values, not references, so boxed ids from different sources still match.
        for (int i = 0; i < noteData.taskList.size(); i++) {
            if (((TaskNotesDatabase.Note) noteData.taskList.get(i)).id.equals(noteId)) {
                return i;
            }
        }
        return -1;
    }

    // -- Color and style selection --

    /**
     * Resets all color swatch border widths to 0 (removes the selection highlight ring).
     */
    private void resetBorders() {
        // Setting width 0 removes the ring that highlightSwatch draws with width 2, so at most one
        // swatch stays highlighted after selectStyle.
        colorSwatch0.setBorderWidth(0);
        colorSwatch1.setBorderWidth(0);
        colorSwatch2.setBorderWidth(0);
        colorSwatch3.setBorderWidth(0);
        colorSwatch4.setBorderWidth(0);
        colorSwatch5.setBorderWidth(0);
        colorSwatch6.setBorderWidth(0);
        colorSwatch7.setBorderWidth(0);
        colorSwatch8.setBorderWidth(0);
        colorSwatch9.setBorderWidth(0);
        colorSwatch10.setBorderWidth(0);
        colorSwatch11.setBorderWidth(0);
        colorSwatch12.setBorderWidth(0);
        colorSwatch13.setBorderWidth(0);
        colorSwatch14.setBorderWidth(0);
        colorSwatch15.setBorderWidth(0);
        colorSwatch16.setBorderWidth(0);
        colorSwatch17.setBorderWidth(0);
        colorSwatch18.setBorderWidth(0);
        colorSwatch19.setBorderWidth(0);
        colorSwatch20.setBorderWidth(0);
        colorSwatch21.setBorderWidth(0);
        colorSwatch22.setBorderWidth(0);
        colorSwatch23.setBorderWidth(0);
        colorSwatch24.setBorderWidth(0);
        colorSwatch25.setBorderWidth(0);
        colorSwatch26.setBorderWidth(0);
    }

    /**
     * Initialises the BillingManager and starts the billing connection.
     * Billing events are handled via the PurchaseListener callbacks.
     */
    private void setupBilling() {
        // Each call builds a new manager with its own listener. Any entitlement callback hides the
        // ads through updateAdVisibility(false), and the Pro and Ultimate callbacks also refresh
        // the badges.
        billingManager = new BillingManager(this, new PurchaseListener() {
            @Override
            public void onPriceUnavailable() {}

            @Override
            public void onAdsRemoved(boolean removed) {
                if (removed) {
                    updateAdVisibility(false);
                    // Removing ads alone does not unlock the Pro controls, so the badges are left
                    // alone here.
                    Utility.forceRefresh = true;
                }
            }

            @Override
            public void onProUnlocked(boolean unlocked) {
                if (unlocked) {
                    updateAdVisibility(false);
                    updateProBadges();
                    // Utility.forceRefresh is a static flag that every entitlement callback sets.
                    Utility.forceRefresh = true;
                }
            }

            @Override
            public void onUltimateUnlocked(boolean unlocked) {
                if (unlocked) {
                    updateAdVisibility(false);
                    updateProBadges();
                    Utility.forceRefresh = true;
                }
            }

            @Override
            public void onUltimateFromPro(boolean unlocked) {
                if (unlocked) {
                    updateAdVisibility(false);
                    updateProBadges();
                    Utility.forceRefresh = true;
                }
            }

            @Override
            public void onNoEntitlements() {
                // With no purchases, the banner is shown and its auto-refresh started, unless
                // Utility.showAds() says ads are off.
                updateAdVisibility(true);
                Utility.forceRefresh = true;
            }

            // The price callbacks are not needed on this screen and are left empty.
            @Override
            public void onUpgradeToUltimatePrice(SkuDetails d, String f) {}

            @Override
            public void onRemoveAdsPrice(SkuDetails d, String f) {}

            @Override
            public void onProPrice(SkuDetails d, String f) {}

            @Override
            public void onUltimatePrice(SkuDetails d, String f) {}
        });
        // Connects after the listener is registered, so results of this connection go through the
        // callbacks above.
        billingManager.startConnection();
    }

    /**
     * Reloads the note list on the main thread.
     * Called after authentication or when returning from the FAB's screen.
     */
    private void reloadNotes() {
        // The new thread only posts back to the UI thread. This lets callers on other threads,
        // such as the biometric callback, trigger loadNotes, which sets up its subscription and
        // reads views on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Exceptions thrown while loadNotes subscribes are caught here
                                // without a report.
                                loadNotes();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Restores the user's prior selections when re-entering this activity with an existing widget.
     * Reads the widget config from the Intent extras, then queries the stored WidgetRecord
     * to pre-populate transparency, style, widget type, and the selected note.
     */
    private void restoreWidgetSelection() {
        final Bundle widgetBundle = getIntent().getExtras();
        if (widgetBundle != null) {
            // Goes on when the intent carries appWidgetId, or when it carries EditExistingWidget
            // set to true.
            if (widgetBundle.containsKey("appWidgetId") || (widgetBundle.containsKey("EditExistingWidget") && widgetBundle.getBoolean("EditExistingWidget", false))) {
                // && binds tighter than ||, so this passes when appWidgetId is present, or when
                // NoteID is present and above 0. For example, extras of EditExistingWidget true
                // with NoteID 0 pass the outer test but not this one.
                if (widgetBundle.containsKey("appWidgetId") || widgetBundle.containsKey("NoteID") && widgetBundle.getInt ("NoteID") > 0) {
                    Integer noteId = -1;
                    if (widgetBundle.containsKey ("NoteID")) {
                        noteId = widgetBundle.getInt("NoteID");
                    }
                    // AppWidgetManager.EXTRA_APPWIDGET_ID is the key "appWidgetId". Without it the
                    // value is INVALID_APPWIDGET_ID and nothing is restored.
                    final int appWidgetId = widgetBundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        final TaskNotesDatabase.WidgetRecord tempWidgetRecord = repository.new WidgetRecord().getByWidgetId(appWidgetId);
                        if (tempWidgetRecord != null) {
                            // The cast truncates: a stored 0.4 becomes 40 and 0.355 becomes 35.
                            final int transValue = (int) (tempWidgetRecord.transparency * 100);
                            // A widgetType other than 0 or 1 leaves the checkbox as onCreate set
                            // it.
                            if (tempWidgetRecord.widgetType == 0) {
                                optionCheckBox.setChecked(false);
                            } else if (tempWidgetRecord.widgetType == 1) {
                                optionCheckBox.setChecked(true);
                            }
                            // pushpinType is used directly as the style index. A value outside 0
                            // to 26 clears all rings and highlights none.
                            selectedStyle = tempWidgetRecord.pushpinType;
                            // Highlight the stored style and scroll it into view
                            scrollOnSelect = true;
                            // scrollOnSelect is on only for this call, so that highlightSwatch
                            // scrolls the stored style into view.
                            selectStyle(selectedStyle);
                            scrollOnSelect = false;
                            transparencySeekBar.setProgress(transValue);
                            // A NoteID above 0 in the intent takes priority over the note stored
                            // in the record.
                            if (noteId <=0) {
                                noteId = tempWidgetRecord.noteId;
                            }
                            // Loaded straight from the store, so confirming without tapping a note
                            // saves this note again.
                            selectedNote = repository.new Note().getById(noteId);
                            // The list is made visible again right away; the actual scroll in
                            // scrollToNote runs 500 ms later.
                            recyclerView.setVisibility(View.INVISIBLE);
                            scrollToNote(noteId, true);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    // -- Style selection --

    /**
     * Highlights the given color swatch with a border and, when requested, scrolls the
     * swatch bar so the swatch is centered. Called by selectStyle().
     *
     * @param swatch the CircleImageView to highlight
     */
    private void highlightSwatch(CircleImageView swatch) {
        try {
            // A width of 2 marks the selected swatch, and resetBorders sets every swatch back to
            // 0.
            swatch.setBorderWidth(2);
            if (scrollOnSelect) {
                // Posted so that it runs after layout, when the scroll view's width and the
                // swatch's position hold real values.
                colorScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int containerWidth = colorScrollView.getWidth();
                            int swatchX = (int) swatch.getX();
                            int swatchY = (int) swatch.getY();
                            // Scrolls only when the swatch is right of the middle. For example,
                            // with a width of 400 and a swatch at x 700 the bar scrolls to 500,
                            // while a swatch at x 150 causes no scroll.
                            if (swatchX > (containerWidth / 2)) {
                                int xAmt = swatchX - (containerWidth / 2);
                                colorScrollView.scrollTo(xAmt, swatchY);
                            }
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Clears all swatch borders and highlights the swatch for the given style.
     */
    private void selectStyle(int style) {
        try {
            // Clearing every ring first keeps the highlight on one swatch.
            resetBorders();
            switch (style) {
                case 0: highlightSwatch(colorSwatch0); break;
                case 1: highlightSwatch(colorSwatch1); break;
                case 2: highlightSwatch(colorSwatch2); break;
                case 3: highlightSwatch(colorSwatch3); break;
                case 4: highlightSwatch(colorSwatch4); break;
                case 5: highlightSwatch(colorSwatch5); break;
                case 6: highlightSwatch(colorSwatch6); break;
                case 7: highlightSwatch(colorSwatch7); break;
                case 8: highlightSwatch(colorSwatch8); break;
                case 9: highlightSwatch(colorSwatch9); break;
                case 10: highlightSwatch(colorSwatch10); break;
                case 11: highlightSwatch(colorSwatch11); break;
                case 12: highlightSwatch(colorSwatch12); break;
                case 13: highlightSwatch(colorSwatch13); break;
                case 14: highlightSwatch(colorSwatch14); break;
                case 15: highlightSwatch(colorSwatch15); break;
                case 16: highlightSwatch(colorSwatch16); break;
                case 17: highlightSwatch(colorSwatch17); break;
                case 18: highlightSwatch(colorSwatch18); break;
                case 19: highlightSwatch(colorSwatch19); break;
                case 20: highlightSwatch(colorSwatch20); break;
                case 21: highlightSwatch(colorSwatch21); break;
                case 22: highlightSwatch(colorSwatch22); break;
                case 23: highlightSwatch(colorSwatch23); break;
                case 24: highlightSwatch(colorSwatch24); break;
                case 25: highlightSwatch(colorSwatch25); break;
                case 26: highlightSwatch(colorSwatch26); break;
                // Styles outside 0 to 26 leave every swatch without a ring.
                default: break;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Hides the banner ad when ads are turned off, otherwise shows it and starts
     * auto-refresh if requested.
     */
    private void updateAdVisibility(boolean show) {
        try {
            // When ads are off, the banner is hidden whatever show is. When ads are on, it is
            // shown only if show is true, so a call with false leaves a visible banner as it is.
            if (!Utility.showAds()) {
                if (adView == null) {
                    // Covers the case where the banner was never set up and the field is still
                    // null.
                    adView = (MaxAdView) findViewById(R.id.adView);
                }
                adView.setVisibility(View.GONE);
                adView.stopAutoRefresh();
            } else {
                if (show) {
                    adView.setVisibility(View.VISIBLE);
                    adView.startAutoRefresh();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void updateProBadges() {
        // Uses the same rule as onCreate, so a purchase made while this screen is open hides the
        // badges.
        try {
            if (!Utility.isProUser()) {
                proBadge3.setVisibility(View.VISIBLE);
                proBadge1.setVisibility(View.VISIBLE);
                proBadge2.setVisibility(View.VISIBLE);
            } else {
                proBadge3.setVisibility(View.GONE);
                proBadge1.setVisibility(View.GONE);
                proBadge2.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    // -- Saving the widget --

    private void confirmSelection() {
        // If no note has been chosen, selectedNote is null, and reading note.id while saving
        // throws. That exception goes to Utility.handleException and the screen stays open.
        applyToWidget(selectedNote);
    }

    private void applyToWidget(TaskNotesDatabase.Note note) {
        saveWidgetConfiguration(note);
    }

    /**
     * Stores the chosen note and appearance for the widget id from the intent, updates the
     * widget and returns the widget id to the caller.
     */
    private void saveWidgetConfiguration(TaskNotesDatabase.Note note) {
        try {
            // Reset to 0 so that a save without intent extras leaves no earlier id behind; in that
            // case nothing is stored and the screen stays open.
            widgetId = 0;
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    finish();
                }
                TaskNotesDatabase.WidgetRecord widgetRecord = repository.new WidgetRecord().getByWidgetId(widgetId);
                // For example, a progress of 35 is stored as 0.35.
                final float transparency = transparencySeekBar.getProgress() / 100.0F;
                final int widgetType = optionCheckBox.isChecked() ? 1 : 0;
                // A new record gets its id from createLocal, while an existing one is written back
                // with saveLocalUnsynced. Both branches set the same six fields.
                if (widgetRecord == null) {
                    widgetRecord = repository.new WidgetRecord();
                    widgetRecord.noteId = note.id;
                    widgetRecord.noteUid = note.groupUid;
                    widgetRecord.widgetId = widgetId;
                    widgetRecord.transparency = transparency;
                    widgetRecord.pushpinType = selectedStyle;
                    widgetRecord.widgetType = widgetType;
                    widgetRecord.id = (int) widgetRecord.createLocal();
                } else {
                    widgetRecord.noteId = note.id;
                    widgetRecord.noteUid = note.groupUid;
                    widgetRecord.widgetId = widgetId;
                    widgetRecord.transparency = transparency;
                    widgetRecord.pushpinType = selectedStyle;
                    widgetRecord.widgetType = widgetType;
                    widgetRecord.saveLocalUnsynced();
                }
                // TaskRunner.applyNoteUpdateAsync receives the saved record and the note, with
                // false as the last argument, before the result is returned.
                TaskRunner.applyNoteUpdateAsync(getApplicationContext(), widgetRecord, note, false);
                final Intent resultValue = new Intent();
                // Returning the widget id with RESULT_OK tells the widget host that configuration
                // finished; without it the host treats the widget as not configured.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Starts an activity for a result, logging the call first; does nothing for a null intent.
     */
    public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode) {
        // Writes a fixed trace line through Logger.d before the null check, so the line is logged
        // even when no activity starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns quietly: no activity starts and no result comes back.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
