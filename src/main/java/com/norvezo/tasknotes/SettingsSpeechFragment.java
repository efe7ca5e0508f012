/*
 * Settings screen for speech: the text-to-speech rate, the recognition language saved in
 * Settings2, the app language kept in the LANG and LANG_NAME preferences, and the list of
 * auto-replace templates, with rate changes and templates limited to Utility.isProUser(). onAttach
 * loads the first Settings2 record and captures the host activity. onCreateView binds the rate,
 * app-language and template views at once, then defers the recognition-language views to
 * bindLanguageViews through SpeechViewInitRunnable. bindLanguageViews sends an ordered broadcast
 * whose LanguageReceiver result fills languageCodes, languageLabels and the spinner; a later pick
 * creates a new TextToSpeech, saves the choice and lets onInit test the language. Saves go through
 * settings.saveUpdated() and are copied into Utility.currentSettings, while updatingSpeed,
 * updatingSwitch and ignoreSelection mark changes made by code so the listeners skip them.
 */
package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import dialog.TaskDialog;

public class SettingsSpeechFragment extends Fragment implements TextToSpeech.OnInitListener {
    /**
     * database and settings are loaded both here and in onAttach; settings is the first Settings2
     * record, and every save on this screen writes that same object back.
     */
    TaskNotesDatabase database;
    TaskNotesDatabase.Settings2 settings;
    /**
     * Filled in bindLanguageViews; findLocale iterates it, so it must be set before
     * populateLanguages runs.
     */
    private Locale[] availableLocales;
    /**
     * True while code moves the speed slider, so the slider listener neither saves nor shows the
     * upgrade prompt again.
     */
    private boolean updatingSpeed = false;
    /**
     * True while code unchecks the auto-replace switch for a non-pro user, so the switch listener
     * does not treat it as the user's choice.
     */
    private boolean updatingSwitch = false;
    private ImageView proBadge1;
    private ImageView proBadge2;
    private com.google.android.material.slider.Slider speedSlider;
    private TextView slowLabel;
    private TextView normalLabel;
    private TextView fastLabel;
    private TextView errorText;
    private Spinner languageSpinner;
    private SwitchMaterial autoReplaceSwitch;
    private TextToSpeech tts;
    /**
     * Raw language codes from the broadcast with "Default" at index 0; languageLabels has one
     * entry per code at the same index, and both are read by spinner position.
     */
    private List languageCodes;
    private List languageLabels;
    /**
     * Created in bindLanguageViews on the UI thread; LanguageReceiver posts through it so the
     * spinner is filled on that thread.
     */
    private Handler handler;
    /**
     * Spinner position of the saved recognition language; stays at its previous value (0 at first)
     * when no entry matches.
     */
    private int selectedLanguageIndex = 0;
    private String placeholder = "";
    /**
     * Held true around the programmatic setSelection in populateLanguages so the languageSpinner
     * listener skips TTS setup and saving.
     */
    private boolean ignoreSelection = false;
    /**
     * Counts every onItemSelected of the app-language spinner; only counts above 1 are acted on.
     */
    int selectionCount = 0;
    ImageView addTemplateButton;
    private RecyclerView templateList;
    AppCompatActivity activity;

    /**
     * Loads the database singleton and the first Settings2 record; a failure is passed to
     * Utility.handleException and leaves the fields as they were.
     */
    public SettingsSpeechFragment() {
        try {
            database = TaskNotesDatabase.getInstance();
            settings = (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Matches a candidate of the form language-COUNTRY, e.g. Locale("en","US") gives "en-US"; a
     * locale with no country gives "en-", which no bare "en" matches. Returns null when nothing
     * matches.
     */
    private Locale findLocale(String candidate) {
        for (Locale locale : availableLocales) {
            if (String.format("%s-%s", locale.getLanguage(), locale.getCountry()).equals(candidate)) {
                return locale;
            }
        }
        return null;
    }

    private void requestLanguageDetails() {
        try {
            // The ordered broadcast is limited to one package, and LanguageReceiver is passed as
            // the final result receiver, so it runs after that package has set the result extras;
            // -1 is the initial result code.
            activity.sendOrderedBroadcast(new Intent("android.speech.action.GET_LANGUAGE_DETAILS").setPackage("com.google.android.googlequicksearchbox"), null, new LanguageReceiver(), null, -1, null, null);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Stores the new app language, starts WelcomeActivity in a fresh task that clears the current
     * one, and with exit true ends the process so the whole app restarts in that language. Returns
     * true in every case.
     */
    private boolean restartWithLanguage(String languageCode, boolean exit) {
        TaskNotesApplication.localeManager.setLanguage(activity, languageCode);
        startActivityLogged(this, new Intent(activity, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (exit) {
            System.exit(0);
        }
        return true;
    }

    /**
     * Builds displayNames for the spinner and languageLabels for saving, both in the order of
     * codes. A code found by findLocale, e.g. "fr-FR", gives the label "fr-FR#fr" and the text
     * "français (France) - French (France)" on an English device; an unknown code is used as both
     * label and text.
     */
    private void populateLanguages(List codes) {
        try {
            languageLabels = new ArrayList();
            List<String> displayNames = new ArrayList<>();
            String[] codeArray = (String[]) codes.toArray(new String[codes.size()]);
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;
            if ((settings.speechRecognitionLanguageCode == null || settings.speechRecognitionLanguageCode.equals(""))
                    && settings.speechRecognitionLanguage.equals("Default")) {
                systemLocale.getDisplayName();
            }
            // index counts the same as i, one per code, so it is the spinner position of the entry
            // built in this pass.
            int index = 0;
            for (int i = 0; i < codeArray.length; i++) {
                String code = codeArray[i];
                Locale locale = findLocale(code);
                if (locale == null) {
                    // The "Default" entry is shown under the system locale's own display name, and
                    // that name replaces code for the match below.
                    if (code.equals("Default")) {
                        code = String.format("%s", systemLocale.getDisplayName(systemLocale));
                        try {
                            // Label is the full tag plus the bare language, e.g. "en-US#en".
                            languageLabels.add(systemLocale.toLanguageTag() + "#" + systemLocale.getLanguage());
                        } catch (Exception e) {
                            languageLabels.add("error#" + systemLocale.getLanguage());
                        }
                        displayNames.add(code);
                    } else {
                        languageLabels.add(code);
                        displayNames.add(code);
                    }
                } else {
                    try {
                        languageLabels.add(code + "#" + locale.getLanguage());
                    } catch (Exception e2) {
                        languageLabels.add(code + "#error");
                    }
                    // Shown as the language's own name followed by its name in the system
                    // language.
                    String displayName = locale.getDisplayName(locale);
                    displayNames.add(displayName + " - " + locale.getDisplayName(systemLocale));
                }
                // Matches the saved language against the raw code, or against the system display
                // name for the "Default" row.
                if (settings.speechRecognitionLanguage.equals(code)) {
                    selectedLanguageIndex = index;
                }
                index++;
            }
            ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.my_simple_spinner_item, displayNames);
            languageSpinner.setAdapter(adapter);
            // Setting the adapter first and then the selection puts the spinner on the saved
            // entry; the flag keeps this from counting as a user pick.
            ignoreSelection = true;
            languageSpinner.setSelection(selectedLanguageIndex);
            ignoreSelection = false;
        } catch (Exception e3) {
            Utility.handleException(e3);
        }
    }

    /**
     * Opens a dialog for a new template; the record is only written when Save is pressed with
     * non-blank detect text.
     */
    private void showAddTemplateDialog(final RecyclerView templateList) {
        final TaskDialog dialog = new TaskDialog(this.activity);
        dialog.getWindow().setSoftInputMode(4);
        try {
            dialog.setContentView(R.layout.edit_speech_template_popup);
        } catch (Exception e) {
        }
        try {
            // A color value of 0 is fully transparent, so only the dialog layout itself is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception e2) {
        }
        AdBannerHelper.initDialogAd(dialog, this.activity);
        final EditText detectText = (EditText) dialog.findViewById(R.id.detectSpeechText);
        final EditText replaceText = (EditText) dialog.findViewById(R.id.replaceWithText);
        final SwitchMaterial activeSwitch = (SwitchMaterial) dialog.findViewById(R.id.templateEnabledSwitch);
        final Spinner positionSpinner = (Spinner) dialog.findViewById(R.id.replacePositionSpinner);
        try {
            positionSpinner.setBackgroundResource(R.drawable.custom_spinner_background);
        } catch (Exception e3) {
        }
        // Position choices come from Utility.lookupList; position 0 is stored as detectAtEnd and
        // any other as detectAnywhere.
        positionSpinner.setAdapter(new ArrayAdapter(this.activity, R.layout.my_simple_spinner_item, Utility.lookupList(positionSpinner.getContext())));
        MaterialButton saveButton = (MaterialButton) dialog.findViewById(R.id.saveSpeechTemplatePopupButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means text of only spaces counts as empty and is rejected.
                int length = detectText.getText().toString().trim().length();
                Integer selected = 1;
                if (length > 0) {
                    TaskNotesDatabase.SpeechTemplateRecord record = database.new SpeechTemplateRecord();
                    record.detectSpeech = detectText.getText().toString();
                    record.replaceWith = replaceText.getText().toString();
                    // appDefault 0 marks the record as made by the user.
                    record.appDefault = 0;
                    // enabled is 1 when the switch is on and 0 when it is off.
                    record.enabled = activeSwitch.isChecked() ? 1 : 0;
                    // Exactly one of detectAtEnd and detectAnywhere is 1: the first when spinner
                    // position 0 is chosen, the second otherwise.
                    if (positionSpinner.getSelectedItemPosition() == 0) {
                        record.detectAtEnd = selected;
                        record.detectAnywhere = 0;
                    } else {
                        record.detectAtEnd = 0;
                        record.detectAnywhere = selected;
                    }
                    // The new record is saved first, then refreshTemplates reloads all records
                    // into a new adapter, which starts scrolled to the top.
                    record.createLocal();
                    refreshTemplates();
                    try {
                        // Scrolls to the last row so the list ends on its final entry; skipped
                        // when the list is empty.
                        if (templateList.getAdapter().getItemCount() > 0) {
                            templateList.getLayoutManager().scrollToPosition(templateList.getAdapter().getItemCount() - 1);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    // The dialog closes only after a successful save; on empty input it stays open
                    // with the typed text.
                    dialog.dismiss();
                } else {
                    Context context = activity;
                    Toast.makeText(context, context.getString(2131952034), Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView countdownImage = (ImageView) dialog.findViewById(R.id.cuntdownImage);
        // The layout's countdown image is hidden in this dialog.
        countdownImage.setVisibility(View.GONE);
        ImageView closeIcon = (ImageView) dialog.findViewById(R.id.closeDialogIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Focus goes to the detect field before the dialog is shown.
        detectText.requestFocus();
        dialog.show();
    }

    /**
     * Binds the auto-replace switch, the speed slider and its labels, the app-language spinner and
     * the template list. Any exception ends the whole method silently, so views after the failing
     * step stay unbound.
     */
    private void setupViews(View view) {
        try {
            proBadge1 = (ImageView) view.findViewById(R.id.upgrade_badge);
            proBadge2 = (ImageView) view.findViewById(R.id.upgrade_badge2);
            autoReplaceSwitch = (SwitchMaterial) view.findViewById(R.id.textReplacementSwitch);
            // Shown checked only when the saved flag is 1 and the user is pro; a saved 1 for a
            // non-pro user shows unchecked but is not rewritten here.
            if (settings.useSpeechTemplates == 1) {
                if (Utility.isProUser()) {
                    autoReplaceSwitch.setChecked(true);
                } else {
                    autoReplaceSwitch.setChecked(false);
                }
            } else {
                autoReplaceSwitch.setChecked(false);
            }
            autoReplaceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // On: a non-pro user gets the switch put back to off and the upgrade prompt,
                    // and nothing is saved or refreshed; a pro user gets useSpeechTemplates 1
                    // saved.
                    if (isChecked) {
                        if (!updatingSwitch) {
                            if (!Utility.isProUser()) {
                                updatingSwitch = true;
                                autoReplaceSwitch.setChecked(false);
                                updatingSwitch = false;
                                Utility.showProUpgrade(activity, Utility.pro_upgrade_type.speech_auto_replace);
                                return;
                            }
                            settings.useSpeechTemplates = 1;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                        }
                    } else if (!updatingSwitch && Utility.isProUser()) {
                        settings.useSpeechTemplates = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                    // The template list is rebuilt after each handled change so it reflects the
                    // new setting.
                    refreshTemplates();
                }
            });
            // The pro badges are hidden for pro users and shown to everyone else.
            if (Utility.isProUser()) {
                proBadge1.setVisibility(View.GONE);
                proBadge2.setVisibility(View.GONE);
            } else {
                autoReplaceSwitch.setChecked(false);
                proBadge1.setVisibility(View.VISIBLE);
                proBadge2.setVisibility(View.VISIBLE);
            }
            speedSlider = (Slider) view.findViewById(R.id.speech_speed);
            slowLabel = (TextView) view.findViewById(R.id.blurb_slo);
            normalLabel = (TextView) view.findViewById(R.id.blurb_norm);
            fastLabel = (TextView) view.findViewById(R.id.blurb_fast);
            // Slider values are percent of the normal rate: 1 is slowest, 100 normal, 200 fastest.
            // Non-pro users are held at 100 and shown the upgrade prompt.
            slowLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!Utility.isProUser()) {
                            // updatingSpeed is raised so the setValue call below does not reach
                            // the slider listener's pro check.
                            updatingSpeed = true;
                            speedSlider.setValue(100.0f);
                            saveSpeed(100.0f);
                            updatingSpeed = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.modify_speech_speed);
                        } else {
                            speedSlider.setValue(1.0f);
                            saveSpeed(1.0f);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
            normalLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Normal speed is open to all users, so there is no pro check.
                    speedSlider.setValue(100.0f);
                    saveSpeed(100.0f);
                }
            });
            fastLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!Utility.isProUser()) {
                            updatingSpeed = true;
                            speedSlider.setValue(100.0f);
                            saveSpeed(100.0f);
                            updatingSpeed = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.modify_speech_speed);
                        } else {
                            // A pro user's setValue here also reaches the slider listener, which
                            // calls saveSpeed with the same value.
                            speedSlider.setValue(200.0f);
                            saveSpeed(200.0f);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
            // The stored rate is a multiplier: 1.25 gives 125 on the slider; the rounded value
            // goes to the slider and the unrounded one picks the bold label, so 99.6 shows 100 but
            // bolds the slow label.
            updatingSpeed = true;
            float rate = settings.ttsRate * 100.0f;
            speedSlider.setValue((float) Math.round(rate));
            updateSpeedStyles(rate);
            updatingSpeed = false;
            // A one-element array lets the listener below change the last prompt time; 0 means no
            // prompt shown yet.
            final long[] lastToastTime = {0};
            speedSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    try {
                        // For non-pro users every drag snaps back to 100 and is saved as 1.0; a
                        // pro user's value is saved as it is.
                        if (!updatingSpeed) {
                            if (!Utility.isProUser()) {
                                updatingSpeed = true;
                                speedSlider.setValue(100.0f);
                                saveSpeed(100.0f);
                                updatingSpeed = false;
                                // Show the upgrade prompt at most once every two seconds while dragging
                                if (lastToastTime[0] == 0 || Math.abs(lastToastTime[0] - System.currentTimeMillis()) >= 2000) {
                                    lastToastTime[0] = System.currentTimeMillis();
                                    Utility.showProUpgrade(activity, Utility.pro_upgrade_type.modify_speech_speed);
                                    return;
                                }
                                return;
                            }
                            try {
                                saveSpeed(value);
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                        }
                    } catch (Exception e2) {
                        Utility.handleException(e2);
                    }
                }
            });
            // This spinner sets the app language stored under LANG and LANG_NAME, not the
            // Settings2 recognition language.
            Spinner speechRecognitionLanguageSpinner = (Spinner) view.findViewById(R.id.speech_recognition_language_spinner);
            try {
                speechRecognitionLanguageSpinner.setBackgroundResource(R.drawable.custom_spinner_background);
            } catch (Exception e3) {
                Utility.applyGradientBackground(speechRecognitionLanguageSpinner);
            }
            // languages gives each spinner position its LanguageEntry; the listener reads the code
            // and display name by position from it.
            final List languages = LanguageEntry.getLanguages();
            ArrayList names = LanguageEntry.getNames(languages);
            ArrayAdapter adapter = new ArrayAdapter(this.activity, R.layout.my_simple_spinner_item, names);
            speechRecognitionLanguageSpinner.setAdapter(adapter);
            // The saved language is selected before the listener below is set, so only the
            // spinner's own first report reaches it as set-up.
            try {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
                String languageCode = defaults.getString("LANG", "");
                String languageName = defaults.getString("LANG_NAME", "");
                // With nothing saved, the phone's language is used when LanguageEntry lists it,
                // otherwise English ("en"), and that choice is written to the preferences.
                if (!"".equals(languageCode)) {
                    speechRecognitionLanguageSpinner.setSelection(LanguageEntry.indexOfEntry(languages, languageName, languageCode));
                } else {
                    String phoneLanguage = null;
                    try {
                        phoneLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
                    } catch (Exception e5) {
                        Utility.handleException(e5);
                    }
                    if (phoneLanguage != null) {
                        int index = LanguageEntry.indexOfCode(languages, phoneLanguage);
                        if (index == -1) {
                            // commit() writes synchronously, so the stored values are in place
                            // before anything else reads them.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG", "en").commit();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG_NAME", "English").commit();
                            speechRecognitionLanguageSpinner.setSelection(LanguageEntry.indexOfEntry(languages, "English", "en"));
                        } else {
                            String code2 = ((LanguageEntry) languages.get(index)).getCode();
                            String display2 = ((LanguageEntry) languages.get(index)).getDisplayName();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG", code2).commit();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG_NAME", display2).commit();
                            speechRecognitionLanguageSpinner.setSelection(index);
                        }
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG", "en").commit();
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG_NAME", "English").commit();
                        speechRecognitionLanguageSpinner.setSelection(LanguageEntry.indexOfEntry(languages, "English", "en"));
                    }
                }
            } catch (Exception e6) {
                Utility.handleException(e6);
            }
            // Each later pick stores the new language and restarts the app in it.
            speechRecognitionLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                    try {
                        // The first selection event comes from the initial setup, not from the user
                        selectionCount++;
                        if (selectionCount > 1) {
                            String code = ((LanguageEntry) languages.get(i)).getCode();
                            String display = ((LanguageEntry) languages.get(i)).getDisplayName();
                            // commit() finishes writing before restartWithLanguage ends the
                            // process with System.exit, so the new language is kept.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG", code).commit();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG_NAME", display).commit();
                            restartWithLanguage(code, true);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            addTemplateButton = (ImageView) view.findViewById(R.id.add_template_button_image);
            addTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only pro users can add templates; the event is logged after the dialog
                    // opens.
                    if (Utility.isProUser()) {
                        showAddTemplateDialog(templateList);
                        AnalyticsLogger.logEvent("add_speech_auto_replace_template");
                        return;
                    }
                    Utility.showProUpgrade(activity, Utility.pro_upgrade_type.speech_auto_replace);
                }
            });
            // The add-button listener reads this field when clicked, so it is set here before any
            // click can happen.
            templateList = (RecyclerView) view.findViewById(R.id.auto_replace_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
            templateList.setLayoutManager(layoutManager);
            try {
                DividerItemDecoration divider = new DividerItemDecoration(templateList.getContext(), layoutManager.getOrientation());
                templateList.addItemDecoration(divider);
                // With no item animator, rows change at once when the adapter is replaced.
                templateList.setItemAnimator(null);
                templateList.setBackgroundResource(R.drawable.border_shadow);
            } catch (Exception e4) {
                Utility.handleException(e4);
            }
            // Fills the list on first display.
            refreshTemplates();
        } catch (Exception e7) {
        }
    }

    /**
     * Runs on the UI thread after onCreateView has returned, through SpeechViewInitRunnable and
     * SpeechViewPostRunnable. It shows a placeholder entry, attaches the listener, then asks for
     * the supported languages; the reply replaces the entries.
     */
    final void bindLanguageViews(View view) {
        handler = new Handler();
        availableLocales = Locale.getAvailableLocales();
        errorText = (TextView) view.findViewById(R.id.errorText);
        languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
        try {
            languageSpinner.setBackgroundResource(R.drawable.custom_spinner_background);
        } catch (Exception e) {
            Utility.applyGradientBackground(languageSpinner);
        }
        // Until the broadcast answers, the spinner holds one placeholder entry and languageCodes
        // is still null.
        populateDefaultSpinner();
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
                try {
                    if (!ignoreSelection) {
                        // A pick before the language list arrives is ignored, so the placeholder
                        // entry never changes the settings.
                        if (languageCodes == null) {
                            return;
                        }
                        // Each pick shuts the previous engine down before creating a new one, so
                        // only one TextToSpeech is held at a time.
                        if (tts != null) {
                            tts.shutdown();
                        }
                        // The engine initialises asynchronously and calls onInit on this fragment,
                        // which then tries the chosen language.
                        tts = new TextToSpeech(activity, SettingsSpeechFragment.this);
                        try {
                            tts.setSpeechRate(settings.ttsRate);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                        // The choice is saved now, before onInit reports whether the engine
                        // supports it.
                        applyLanguageSelection();
                    }
                } catch (Exception e2) {
                    Utility.handleException(e2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        activity.getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size();
        // The LanguageReceiver answer fills the spinner later.
        requestLanguageDetails();
    }

    /**
     * Rebuilds the template list with a new AutoReplaceAdapter over every stored
     * SpeechTemplateRecord; the adapter's callback opens the upgrade prompt.
     */
    private void refreshTemplates() {
        try {
            AppCompatActivity appCompatActivity = this.activity;
            ArrayList popularRecords = database.new SpeechTemplateRecord().getAll();
            Callback callback = new Callback() {
                @Override
                public void onComplete() {
                    Utility.showProUpgrade(activity, Utility.pro_upgrade_type.speech_auto_replace);
                }
            };
            RecyclerView recyclerView = this.templateList;
            AutoReplaceAdapter adapter = new AutoReplaceAdapter(appCompatActivity, popularRecords, callback, recyclerView);
            this.templateList.setAdapter(adapter);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Puts one app-default entry in the language spinner and selects it.
     */
    private void populateDefaultSpinner() {
        try {
            List<String> defaults = new ArrayList<>();
            defaults.add(getString(R.string.app_default));
            ArrayAdapter adapter = new ArrayAdapter(this.activity, R.layout.my_simple_spinner_item, defaults);
            languageSpinner.setAdapter(adapter);
            languageSpinner.setSelection(0);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Bolds one of the three labels by percent value: below 100 slow, above 100 fast, exactly 100
     * normal. For example 150 bolds fast.
     */
    private void updateSpeedStyles(float value) {
        try {
            if (value < 100.0f) {
                slowLabel.setTextAppearance(R.style.bold_blurb);
                normalLabel.setTextAppearance(R.style.blurb);
                fastLabel.setTextAppearance(R.style.blurb);
            } else if (value > 100.0f) {
                slowLabel.setTextAppearance(R.style.blurb);
                normalLabel.setTextAppearance(R.style.blurb);
                fastLabel.setTextAppearance(R.style.bold_blurb);
            } else {
                slowLabel.setTextAppearance(R.style.blurb);
                normalLabel.setTextAppearance(R.style.bold_blurb);
                fastLabel.setTextAppearance(R.style.blurb);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Stores a slider percent as the rate multiplier and restyles the labels.
     */
    private void saveSpeed(float value) {
        try {
            // Percent back to multiplier: 150 becomes 1.5, 100 becomes 1.0. Utility.currentSettings is
            // replaced so other screens read the new rate.
            settings.ttsRate = value / 100.0f;
            settings.saveUpdated();
            Utility.currentSettings = settings;
            updateSpeedStyles(value);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Reloads database and settings when attached to a host, and keeps the host as activity only
     * when it is an AppCompatActivity; otherwise activity stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            database = TaskNotesDatabase.getInstance();
            settings = (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);
            if (context instanceof AppCompatActivity) {
                this.activity = (AppCompatActivity) context;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound here; the language spinner is bound after this method
        // returns.
        View view = inflater.inflate(R.layout.settings_speech_layout, container, false);
        setupViews(view);
        // The new thread only posts back to the UI thread, so bindLanguageViews runs in a later
        // turn of the UI loop after this view is returned.
        new Thread(new SpeechViewInitRunnable(this, view)).start();
        return view;
    }

    /**
     * Stops any speech and releases the TextToSpeech engine created by the language spinner.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public void onInit(int status) {
        // 0 is TextToSpeech.SUCCESS; a failed engine start leaves the error text unchanged.
        if (status == 0) {
            try {
                // The code is read from languageCodes by the spinner's current position, the same
                // index the display list uses.
                String selectedCode = (String) languageCodes.get(languageSpinner.getSelectedItemPosition());
                String languageDisplay = languageSpinner.getSelectedItem().toString();
                int result;
                if (selectedCode.equals("Default")) {
                    result = tts.setLanguage(Locale.getDefault());
                    // -1 and -2 are TextToSpeech.LANG_MISSING_DATA and LANG_NOT_SUPPORTED; either
                    // one shows the error in red plus a toast, and any other result hides the
                    // error.
                    if (result == -1 || result == -2) {
                        errorText.setVisibility(View.VISIBLE);
                        String message = String.format("%s\n%s", getString(R.string.selected_language_is_not_supported), languageDisplay);
                        errorText.setText(message);
                        errorText.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        errorText.setVisibility(View.GONE);
                    }
                } else {
                    result = tts.setLanguage(Locale.forLanguageTag(selectedCode));
                    if (result == -1 || result == -2) {
                        // For an unsupported chosen language, the engine is put back on the device
                        // default while the error is shown.
                        tts.setLanguage(Locale.getDefault());
                        errorText.setVisibility(View.VISIBLE);
                        String message2 = String.format("%s\n%s", getString(R.string.selected_language_is_not_supported), languageDisplay);
                        errorText.setText(message2);
                        errorText.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(this.activity, message2, Toast.LENGTH_LONG).show();
                    } else {
                        errorText.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed: take up what the other pages saved meanwhile.
        try {
            settings = database.new Settings2().loadAll().get(0);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        AnalyticsLogger.logScreenView("Speech", "Settings");
    }

    /**
     * Saves the spinner choice into settings: the label (e.g. "fr-FR#fr") as
     * speechRecognitionLanguageCode, the raw code as speechRecognitionLanguage and the spinner
     * text as speechRecognitionLanguageDisplay.
     */
    private void applyLanguageSelection() {
        try {
            String code = (String) languageLabels.get(languageSpinner.getSelectedItemPosition());
            String languageName = (String) languageCodes.get(languageSpinner.getSelectedItemPosition());
            // Old values are read before they are overwritten so the change test below can compare
            // them.
            String language = settings.speechRecognitionLanguage;
            String language2 = settings.speechRecognitionLanguageDisplay;
            settings.speechRecognitionLanguageCode = code;
            settings.speechRecognitionLanguage = languageName;
            settings.speechRecognitionLanguageDisplay = languageSpinner.getSelectedItem().toString();
            settings.saveUpdated();
            Utility.currentSettings = settings;
            // Utility.isArchiveView is set to true when the language or its display text changed;
            // an unchanged pick leaves it as it was.
            if (!language.equals(settings.speechRecognitionLanguage) || !language2.equals(settings.speechRecognitionLanguageDisplay)) {
                Utility.isArchiveView = true;
            }
            Intent intent = new Intent();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Logs the call through Logger, then starts the activity from the fragment; a null intent is
     * logged but not started.
     */
    public static void startActivityLogged(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Returns true for every item, so each one counts as handled and none is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Final receiver of the ordered broadcast; reads the supported-language list from the result
     * extras.
     */
    private class LanguageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getResultExtras(true) gives an empty bundle when no extras were set, so a
                // missing list leaves the placeholder spinner as it is.
                final Bundle results = getResultExtras(true);
                if (results.containsKey("android.speech.extra.SUPPORTED_LANGUAGES")) {
                    // Posted to handler so languageCodes and the spinner change on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                languageCodes = results.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGES");
                                // "Default" goes first, so position 0 is the device default and
                                // populateLanguages builds that row first.
                                languageCodes.add(0, "Default");
                                populateLanguages(languageCodes);
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                        }
                    });
                }
            } catch (Exception e2) {
                Utility.handleException(e2);
            }
        }
    }
}
