package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.google.android.material.navigation.NavigationView;
import com.safedk.android.utils.Logger;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {

    private RecyclerView recyclerView;
    AppCompatTextView chipFourText;
    TaskNotesDatabase.Settings2 currentSettings;
    ArrayList items;
    private boolean isBusy = false;
    BiometricPrompt biometricPrompt = null;
    /**
     * One thread, so authentication callbacks run one at a time and off the main thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    boolean biometricActive = false;
    private boolean hasPendingRefresh;
    private BiometricPrompt.AuthenticationCallback authCallback;

    @Override
    public void onResume() {
        super.onResume();

        // A set isBusy skips billing and lock setup for exactly one resume, then clears itself so
        // the next resume runs them.
        if (isBusy) {
            isBusy = false;
        } else {
            // Any exception from billing or lock setup goes to Utility.handleException, and resume
            // still logs the screen view.
            try {
                setupBilling();

                if (biometricActive && currentSettings.useFingerprintLock.intValue() == 1) {
                    biometricActive = true;
                    setupRecyclerView();
                    // The adapter is detached before the prompt shows, so no notes are listed
                    // until authentication is handled.
                    recyclerView.setAdapter(null);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (biometricPrompt == null) {
                        // The prompt is built once and reused on later resumes.
                        biometricPrompt = new BiometricPrompt(TaskNotesActivity.this, executor, authCallback);
                    }
                    BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
                    biometricPrompt.authenticate(promptInfo);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        Tracking.Analytics.logScreenView("TaskNotes", "TaskNotes");

        // Sync receivers are registered only while no refresh is pending.
        if (!hasPendingRefresh) {
            registerSyncReceivers();
        }
    }

    // Logged wrapper around Activity.startActivity; ignores a null intent.
    public static void loggedActivityStartActivity(Activity activity, Intent intent) {
        // The activity must be a TaskNotesActivity; the cast below throws ClassCastException for
        // any other activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        ((TaskNotesActivity) activity).superStartActivity(intent);
    }

    // Logged wrapper around ComponentActivity.startActivityForResult; ignores a null intent.
    public static void loggedStartActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Logged wrapper around TaskNotesActivity.startActivity; ignores a null intent.
    public static void loggedTaskNotesStartActivity(TaskNotesActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/norvezo/tasknotes/TaskNotesActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    /**
     * Calls the superclass startActivity directly, bypassing any override in this class.
     */
    private void superStartActivity(Intent intent) {
        super.startActivity(intent);
    }

}
