package com.norvezo.tasknotes;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import analytics.AnalyticsLogger;
import analytics.LocaleInfo;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import data.DataHelper;
import disposables.DisposableBag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import backup.BackupChecker;
import com.norvezo.tasknotes.FolderSyncManager;

/**
 * Main notes screen. It also handles the navigation drawer, context menus, note read-aloud through
 * TextToSpeech and ad callbacks, so one activity owns the lifecycle of all of these.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
         ItemMenuListener, ListItemListener,
        TextToSpeech.OnInitListener, UpdateListener,
        NoteActionListener, MaxAdListener {

    public FloatingActionButton addNoteButton;
    public MaterialToolbar toolbar;

    ConstraintLayout mainLayout;

    private LinearLayout editPanel;
    NoteDatabase.Settings currentSettings;
    FolderSyncManager alarmScheduler;
    DataHelper dataHelper;
    DisposableBag compositeDisposable;
    NoteDatabase noteDatabase;
    private MaxAdView bannerAd;
    private Animation bounceAnim;
    private boolean isBusy = false;
    private NoteData noteData = null;
    private BroadcastReceiver receiver;
    private boolean hasPendingRefresh;
    private BiometricPrompt.AuthenticationCallback biometricCallback;
    private Runnable pendingRunnable;
    /**
     * Raw list of the notes queued for read-aloud. lastPosition indexes into it.
     */
    ArrayList selectedNotes2;
    int lastPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any setup work so the rest of the screen can see that creation is in
        // progress.
        isBusy = true;
        // Each setup group sits in its own try so one failure is reported through
        // Utility.handleException without stopping the remaining steps.
        try {
            Utility.clearCache();
            noteData = new NoteData();
            compositeDisposable = new DisposableBag();
            // Created only when absent, so an existing static map survives activity recreation.
            if (Utility.cache3 == null) {
                Utility.cache3 = new HashMap<>();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            ThemeHelper.applyTheme(this, true);
            // Must precede the findViewById calls below, which return null before a content view
            // is set.
            setContentView(R.layout.activity_main_tasknotes);
            toolbar = findViewById(R.id.toolbar2);
            emptyLayout = findViewById(R.id.empty_note_items);
            emptyText = findViewById(R.id.emptyText);
            try {
                setSupportActionBar(toolbar);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // Assumes the toolbar's first child is its title TextView. Any other child makes
                // the cast throw, and the title keeps its default size instead of 18sp.
                TextView take = (TextView) toolbar.getChildAt(0);
                take.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // Runs after setSupportActionBar so the title lands on this toolbar.
                setTitle(getString(R.string.app_name));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            Utility.styleToolbar(this, toolbar);
           Utility.appState = Utility.loadAppState(this) ;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // If construction throws, alarmScheduler stays null for the rest of the activity.
            alarmScheduler = new FolderSyncManager(this);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // These four calls are not wrapped, so an exception from any of them ends onCreate and the
        // later steps do not run.
        routeToStartScreen();

        registerSyncReceivers();
        refreshNotesList();
        initializeViews();

        try {
            // Done last and guarded, so a failing backup check cannot block the screen.
            BackupChecker.checkForBackup(this);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The menuInfo type is detected by class name. Any other info type gets the pinned
            // menu. A null menuInfo throws into the catch, so no menu is inflated and speech keeps
            // playing.
            if (menuInfo.getClass().toString().contains("ExpandableListView")) {
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
                // Child rows get the pinned menu and group rows get the regular one.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    getMenuInflater().inflate(R.menu.context_menu_pinned, menu);
                } else {

                    getMenuInflater().inflate(R.menu.context_menu, menu);

                }

            } else {
                getMenuInflater().inflate(R.menu.context_menu_pinned, menu);
            }

            // Opening a context menu stops any read-aloud and hides the add button.
            stopSpeaking();
            addNoteButton.hide();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    Menu optionsMenu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the menu can be reached after creation. It stays null until this runs.
        optionsMenu = menu;
        inflateMenu(optionsMenu, R.menu.activity_tasknotes_drawer);

        // Tint the menu icons with the theme's text color
        if (optionsMenu != null) {
            int iconColor = Utility.resolveThemeColor(this, R.attr.textPrimaryColor);
            MenuIconTinter.tintMenuIcons(this, optionsMenu, iconColor);
        }
        return true;
    }

    private MenuItem proMenuItem;

    @Override
    public void onDestroy() {
        // Releases run in order, each in its own try, so a failure in one does not skip the
        // others. super.onDestroy stays last.
        hideProMenuItems();

        try {
            // dataHelper is never assigned in this class, so a null here is swallowed by the empty
            // catch.
            dataHelper.endConnection();
        } catch (Exception ex) {
        }
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();

            }
        } catch (Exception ex) {
        }
        try {
            if (compositeDisposable != null) {
                // Cleared before being disposed.
                compositeDisposable.clear();
                compositeDisposable.dispose();
            }

        } catch (Exception ex) {
        }

        try {
            if (bannerAd != null) {
                bannerAd.destroy();

            }
        } catch (Exception ex) {
        }
        try {
            if (textToSpeech != null) {

                // Speech is stopped before the engine is shut down.
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The progress listener and language are only set up when the engine initialised
        // successfully. On failure nothing is configured.
        if (status == TextToSpeech.SUCCESS) {
            try {
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String paramString) {
                    }

                    @Override
                    public void onDone(String paramString) {

                        try {
                            // onDone is called on a text-to-speech worker thread, so the follow-up
                            // view work has to be posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Speak the next selected note, or hide the button once all are read
                                                    if (selectedNotes2 != null) {
                                                        // lastPosition is the index of the note last spoken,
                                                        // so more remain while size > lastPosition + 1. With
                                                        // 3 selected notes, lastPosition 1 gives 3 > 2 and
                                                        // another note is read; at 2, 3 > 3 fails and the
                                                        // button is hidden.
                                                        if (selectedNotes2.size() > lastPosition + 1) {
                                                            speakNext(textToSpeech);

                                                        } else {
                                                            addNoteButton.hide();
                                                        }
                                                    } else {
                                                        addNoteButton.hide();
                                                    }

                                                } catch (Exception ex) {
                                                    Utility.handleException(ex);
                                                }

                                            }
                                        });

                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                }
                            });


                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }

                    @Override
                    public void onError(String paramString) {
                    }

                    @Override
                    public void onAudioAvailable(String utteranceId, byte[] audio) {
                        super.onAudioAvailable(utteranceId, audio);
                    }

                    @Override
                    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
                        super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
                    }

                    @Override
                    public void onRangeStart(String utteranceId, int start, int end, int frame) {
                        super.onRangeStart(utteranceId, start, end, frame);
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        super.onStop(utteranceId, interrupted);
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        super.onError(utteranceId, errorCode);
                    }
                });

                // "Default" means the device locale. Any other value is passed to Locale as a
                // language code. A null currentSettings throws here and the language is left
                // unchanged.
                if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                    textToSpeech.setLanguage(Locale.getDefault());
                } else {

                    Locale loc = new Locale(currentSettings.speechRecognitionLanguage);

                    int result = textToSpeech.setLanguage(loc);
                    // Both a missing voice pack and an unsupported language fall back to the
                    // device locale rather than leaving the engine without a language.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        textToSpeech.setLanguage(Locale.getDefault());
                        String is_not_installed_msg = String.format("%s\n%s", getString(R.string.language_is_not_installed_yet), currentSettings.speechRecognitionLanguageDisplay);
                        // The toast is shown only while Utility.isArchiveView is set, and the flag
                        // is cleared first, so the message appears at most once per time the flag
                        // is raised.
                        if (Utility.isArchiveView) {
                            Utility.isArchiveView = false;
                            Toast.makeText(getApplicationContext(), is_not_installed_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

    }

    /**
     * Null until an engine is created. onDestroy and the read-aloud code check for that.
     */
    private TextToSpeech textToSpeech;

    private SleekNavigationBar navigationBar;
    private AppCompatTextView emptyText;

    private ConstraintLayout emptyLayout;

    private Animation fabHideAnimation;

    private MaxInterstitialAd interstitialAd;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Any drawer selection stops read-aloud first. This runs in its own try so the
            // selected action still runs if stopping fails.
            stopSpeaking();
            addNoteButton.hide();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            int id = item.getItemId();

            if (id == R.id.exitEdit) {

                try {
                    setSelectionMode(false);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } else if (id == R.id.semanticSearch) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                // These extras are read by ProfessionalVersionFeaturesActivity. Only this entry
                // also sets IsProfessionalSelected. All three upgrade entries share request code
                // 56.
                newActivity.putExtra("ProUpgrade", true);

                newActivity.putExtra("IsProfessionalSelected", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                launchActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.newTheme) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                newActivity.putExtra("ProUpgrade", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                launchActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);

            } else if (id == R.id.removeAds) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                newActivity.putExtra("RemoveAds", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.ad_removal);
                launchActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.invite) {
                Utility.shareApp(this);
            } else if (id == R.id.trashcan) {
                Intent newActivity = new Intent(getApplicationContext(), trashActivity.class);
                launchActivityForResult(this, newActivity, Utility.modeSix);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.labels) {
                Intent newActivity = new Intent(getApplicationContext(), TagsActivity.class);
                launchActivityForResult(this, newActivity, 89);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);

            } else if (id == R.id.openSync) {
                openSyncActivity();
            } else if (id == R.id.notes) {
                try {


                    // Utility.dirty toggles between the two note views. false switches to selected
                    // item 1 and loads the list view. true switches to item 0 and hides
                    // mainLayout. Both branches drop cachedItems so the next load does not reuse
                    // stale rows. Only the second also resets cachedDate.
                    if (!Utility.dirty) {
                        navigationBar.setSelectedItem(1);

                        editPanel.setVisibility(View.GONE);

                        Utility.cachedItems = null;
                        mainLayout.setVisibility(View.VISIBLE);
                        Utility.dirty = true;
                        loadNoteList(this, noteDatabase);

                    } else {

                        navigationBar.setSelectedItem(0);
                        Utility.cachedItems = null;
                        Utility.dirty = false;
                        Utility.cachedDate = null;


                        mainLayout.setVisibility(View.GONE);
                        loadNotes();
                    }

                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            } else if (id == R.id.archive) {
                Intent newActivity = new Intent(getApplicationContext(), ArchiveActivity.class);
                launchActivityForResult(this, newActivity, Utility.statusDeleted);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.lockedNotes) {
                Intent newActivity = new Intent(getApplicationContext(), LockedActivity.class);
                launchActivityForResult(this, newActivity, Utility.fontSizeCode);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.features) {
                // The locale query is placed before the fragment so the page opens localised at
                // its anchor.
                String url = String.format("https://www.appmaker.example/features/index.html%s#features", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);

                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_features");

            } else if (id == R.id.how) {
                String url = String.format("https://www.appmaker.example/faq/index.html%s#faq", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);

                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_faq_how_to");
            } else if (id == R.id.homepage) {
                String url = String.format("https://www.appmaker.example%s", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_website");
            } else if (id == R.id.twitter) {
                String url = "https://twitter.com/AppMakerExample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_twitter");
            } else if (id == R.id.facebook) {
                String url = "https://www.facebook.com/AppMakerExample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_facebook");
            } else if (id == R.id.instagram) {
                String url = "https://www.instagram.com/appmakerexample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_instagram");
            } else if (id == R.id.youtube) {
                String url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_youtube");
            } else if (id == R.id.releaseNotes) {
                String url = String.format("https://www.appmaker.example/release/index.html%s#release", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                launchActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.about) {
                Intent newActivity = new Intent(getApplicationContext(), AboutActivity.class);
                launchActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.translate) {
                Intent newActivity = new Intent(getApplicationContext(), HelpUsTranslateActivity.class);
                launchActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.pinAsNoteWidget) {
                try {
                    Utility.requestPinTextNoteWidget(this);


                } catch (Exception ex) {

                }
            } else if (id == R.id.changeTheme) {

                // The current theme id and position are stored before the theme picker opens, so
                // the picker can tell what is currently applied.
                Utility.lastSelectedId = Utility.currentSettings.themeId;
                Utility.lastPosition = Utility.currentSettings.themePosition;
                Intent newActivity = new Intent(getApplicationContext(), ThemesActivity.class);
                launchActivityForResult(this, newActivity, 26);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.askFeature) {
                Bundle userData = new Bundle();
                Intent newActivity = new Intent(getApplicationContext(), EmailActivity.class);
                newActivity.putExtras(userData);
                launchActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.askQuestion) {
                Bundle userData = new Bundle();
                Intent newActivity = new Intent(getApplicationContext(), EmailActivity.class);
                newActivity.putExtras(userData);
                launchActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.settings) {

                Intent newActivity = new Intent(getApplicationContext(), settingsActivityNew.class);
                launchActivityForResult(this, newActivity, 8);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.speechLanguage) {
                // Open the settings on the speech tab
                Intent newActivity = new Intent(getApplicationContext(), settingsActivityNew.class);
                newActivity.putExtra("select_tab", "speech");
                launchActivityForResult(this, newActivity, 8);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.moreApps) {

                try {
                    // If no app handles the market scheme and the exception reaches this catch,
                    // the web store search opens instead.
                    Uri uri = Uri.parse("market://search?q=pub:\"App Maker\"");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    launchActivity(this, goToMarket);
                } catch (ActivityNotFoundException e) {
                    launchActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:App Maker")));
                }
            } else if (id == R.id.OpenSmartShoppingManager) {
                try {
                    // selectedFolder is reset before the shopping summary opens. A failure to
                    // launch is silently ignored.
                    Utility.selectedFolder = "";
                    Intent activityShoppingSummary = new Intent(getApplicationContext(), ShoppingSummaryActivity.class);
                    launchActivityForResult(this, activityShoppingSummary, 29);
                    this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                } catch (Exception ex) {
                }
            } else if (id == R.id.rate_app) {
                showRatingDialog();
            } else if (id == R.id.help) {
                Utility.openPlayStore(this);
            }

            // The drawer is closed after every item, including unmatched ids, unless an earlier
            // step in the handler threw.
            DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            drawer.d(GravityCompat.START);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Always reports the item as handled, even when handling failed.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoading();
        // The pro menu items are hidden on pause only while a refresh is pending. onDestroy hides
        // them unconditionally.
        if (hasPendingRefresh) hideProMenuItems();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
