/*
 * Robolectric tests of what a paid upgrade unlocks, when the rating prompt appears, and when the
 * update notice appears. Pro and ad state live in static flags in Utility, so setUp builds a fresh
 * database and backToUnpaid puts the flags back after every test. Paid state is granted only
 * through Utility's key-checked setters, and Robolectric then builds the screens whose views are
 * checked. settle drains the main looper between steps so that posted and background work has
 * finished before the assertions run.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.ads.MaxAdView;
import com.smarteist.autoimageslider.SliderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import localserver.VersionFileServer;

@RunWith(RobolectricTestRunner.class)
public class ProJobsTest {
    // The key BillingManager grants with; only test code outside it marks a user paid.
    private static final String BILLING_KEY = "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157";

    /**
     * Gives each test its own directory, deleted afterwards; updateNoticeFor serves its version
     * file from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private TaskNotesDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh database for each test.
        TaskNotesApplication.appContext = app;
        // appContext is assigned just before this call, so the static context is already this
        // test's application when the database is created.
        db = TaskNotesDatabase.createInstance();
    }

    /**
     * JUnit runs this after every test, even a failing one, so an unlocked state never leaks into
     * the next test.
     */
    @After
    public void backToUnpaid() {
        Utility.setUnlockedByKey(false, BILLING_KEY);
        // true is the value under which ads show (compare paidUserGetsProFeaturesWithoutAds), and
        // adStatusKnown is cleared so it cannot carry over.
        Utility.setAdsUnlockedByKey(true, BILLING_KEY);
        Utility.adStatusKnown = false;
    }

    /**
     * Ten rounds, each running all queued main-looper tasks and then sleeping 30 ms, give work on
     * other threads about 300 ms to post back its results; an interrupted sleep only shortens a
     * round.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    private SelectNoteActivity widgetSettings() {
        // Widget id 7 makes SelectNoteActivity open as the settings screen for that widget.
        Intent configure = new Intent(app, SelectNoteActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        SelectNoteActivity screen = Robolectric.buildActivity(SelectNoteActivity.class, configure).setup().get();
        settle();
        // Drops any activity started while the screen was opening, so getNextStartedActivity later
        // sees only starts caused by the test's clicks.
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    @Test
    public void freeUsersPurchaseIsAnsweredUnpaidAndProFeaturesStayLocked() {
        Intent upgrade = new Intent(app, ProfessionalVersionFeaturesActivity.class)
                .putExtra("pro_upgrade_type", Utility.pro_upgrade_type.google_drive_backup);
        ProfessionalVersionFeaturesActivity screen = Robolectric.buildActivity(ProfessionalVersionFeaturesActivity.class, upgrade).setup().get();
        TextView summary = screen.findViewById(R.id.summary_text);
        // The summary comes from the pro_upgrade_type extra, so the google_drive_backup screen
        // opens with its own text.
        assertTrue(summary.getText().toString().startsWith("google drive backup"));
        screen.findViewById(R.id.purchase_button).performClick();
        settle();
        // The click alone grants nothing; the screen keeps offering the purchase and the card
        // stays enabled.
        assertFalse(Utility.isProUser());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchase_button).getVisibility());
        assertTrue(screen.findViewById(R.id.premium_option_card).isEnabled());

        SelectNoteActivity widgetScreen = widgetSettings();
        assertEquals(View.VISIBLE, widgetScreen.findViewById(R.id.proBadge).getVisibility());
        assertEquals(View.VISIBLE, widgetScreen.findViewById(R.id.adView).getVisibility());
        widgetScreen.findViewById(R.id.colorSwatch3).performClick();
        // This is the activity the swatch click started, because widgetSettings cleared earlier
        // starts.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfessionalVersionFeaturesActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(Utility.pro_upgrade_type.customize_widgets, offer.getSerializableExtra("pro_upgrade_type"));
    }

    @Test
    public void paidUserGetsProFeaturesWithoutAds() {
        // What BillingManager grants for the premium purchase.
        Utility.setUnlockedByKey(true, BILLING_KEY);
        // false is paired with the unlock here; backToUnpaid restores true.
        Utility.setAdsUnlockedByKey(false, BILLING_KEY);

        // Built without the pro_upgrade_type extra; the card's state follows the paid flag alone.
        ProfessionalVersionFeaturesActivity screen = Robolectric.buildActivity(ProfessionalVersionFeaturesActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.premium_option_card).isEnabled());

        SelectNoteActivity widgetScreen = widgetSettings();
        assertEquals(View.GONE, widgetScreen.findViewById(R.id.proBadge).getVisibility());
        assertEquals(View.GONE, ((MaxAdView) widgetScreen.findViewById(R.id.adView)).getVisibility());
        widgetScreen.findViewById(R.id.colorSwatch3).performClick();
        // null means the swatch click started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyBillingsKeyChangesTheProState() {
        Utility.setUnlockedByKey(true, "any other key");
        Utility.setUnlockedFlag(true, "");
        Utility.setAdsUnlockedByKey(false, null);
        assertFalse(Utility.isProUser());
        assertFalse(Utility.isUltimateUnlocked());
        assertTrue(Utility.showAds());
    }

    @Test
    public void purchaseSignedWithAnotherKeyUnlocksNothing() throws Exception {
        String json = "{\"orderId\":\"GPA.1234-5678-9012-34567\",\"packageName\":\"com.norvezo.tasknotes\","
                + "\"productId\":\"com.norvezo.tasknotes.upgrade.pro\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";
        // A fresh 2048-bit RSA pair each run. Its private key signs the exact JSON bytes with
        // SHA1withRSA, and the signature is base64-encoded into the string form Purchase takes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        ProfessionalVersionFeaturesActivity screen = Robolectric.buildActivity(ProfessionalVersionFeaturesActivity.class).setup().get();
        // As the billing client hands a finished purchase to the upgrade screen's manager.
        screen.billingManager.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(new Purchase(json, signature)));
        // Lets any work that onPurchasesUpdated posted finish before the state is read.
        settle();
        assertFalse(Utility.isProUser());
        assertTrue(screen.findViewById(R.id.premium_option_card).isEnabled());
    }

    // The review record after some use: counts as the app keeps them, last asked ten days ago.
    private void usedFor(int days) {
        // Eleven notes. The chained assignment sets seven fields to 0 in one statement, and color
        // and attachmentCount get -1.
        for (int i = 0; i < 11; i++) {
            TaskNotesDatabase.Note note = db.new Note();
            note.title = "Note " + i;
            note.content = "text";
            note.lastEditor = "";
            note.createdOn = note.modifiedOn = new Date();
            note.deleted2 = note.folderId = note.archived2 = note.alarmId = note.rating = note.checkedList = note.displayMode = 0;
            note.color = note.attachmentCount = -1;
            note.create();
        }
        // The tracker is built only for its currentRecord; touch() stores the changed counts.
        TaskNotesDatabase.AppReviewRecord review = new ReviewPromptTracker().currentRecord;
        review.openCount = 20;
        review.usedDaysCount = days;
        review.lastUsedDate = new Date();
        // Ten days is 10 × 24 × 3600 × 1000 = 864,000,000 ms before now.
        review.lastReviewPromptDate = new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        review.touch();
    }

    // The rating prompt, if the main screen shows one when opened and returned to.
    private Dialog ratingPromptOfMainScreen() {
        // Clears the record of shown dialogs so only this launch counts. It opens the main screen,
        // then pauses and resumes it, settling after each step, and returns the first shown dialog
        // that holds a ratingBar, or null.
        ShadowDialog.reset();
        ActivityController<TaskNotesActivity> main = Robolectric.buildActivity(TaskNotesActivity.class).setup();
        settle();
        main.pause().resume();
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.ratingBar) != null) return dialog;
        }
        return null;
    }

    @Test
    public void ratingPromptAppearsOnceTheCountsAreReached() {
        usedFor(4);
        assertNull(ratingPromptOfMainScreen());

        TaskNotesDatabase.AppReviewRecord review = new ReviewPromptTracker().currentRecord;
        review.usedDaysCount = 5;
        review.touch();
        // A missing prompt makes the next line throw, which fails the test.
        Dialog prompt = ratingPromptOfMainScreen();
        SliderView slides = prompt.findViewById(R.id.imageSlider);
        // The slider's first child is its ViewPager; its adapter's count is the number of slides.
        assertEquals(5, ((ViewPager) slides.getChildAt(0)).getAdapter().getCount());
        // Five stars go to the store.
        shadowOf(app).clearNextStartedActivities();
        prompt.findViewById(R.id.st_5).performClick();
        settle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());
    }

    // The update notice the main screen shows at start while the version file holds servedVersion.
    private String updateNoticeFor(String servedVersion) throws Exception {
        // Writes the served version followed by ",false" as version.txt in a temporary folder and
        // serves it over HTTP. The preference points the update check at that file, and the main
        // screen is opened and given time to fetch it. It returns the text of the dialog whose
        // message contains R.string.current, or null if none appeared.
        File site = folder.newFolder();
        Files.write(new File(site, "version.txt").toPath(), (servedVersion + ",false\n").getBytes());
        VersionFileServer server = VersionFileServer.start(site);
        try {
            // commit writes synchronously, so the URL is stored before the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_check_url", server.address() + "version.txt").commit();
            ShadowDialog.reset();
            Robolectric.buildActivity(TaskNotesActivity.class).setup();
            // Twenty settles, about 6 s of sleep, leave time for the network round trip.
            for (int i = 0; i < 20; i++) settle();
        } finally {
            // In finally, the server stops even when building the activity throws.
            server.stop();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().contains(app.getString(R.string.current))) return message.getText().toString();
        }
        return null;
    }

    @Test
    public void updateCheckReportsOnlyANewerVersion() throws Exception {
        // "1.1" must count as newer than the app's version name, so a notice naming 1.1 appears.
        assertTrue(updateNoticeFor("1.1").contains("1.1"));
        // Serving the installed version name gives no notice at all.
        assertNull(updateNoticeFor(Utility.getVersionName(app)));
    }
}
