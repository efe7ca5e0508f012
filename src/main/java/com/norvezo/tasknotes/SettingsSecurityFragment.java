/*
 * Settings screen for the app's locks: fingerprint, drawn pattern, PIN, login password, common
 * password, reset question and a no-lock option, each with a switch. Listeners turn switch changes
 * into edits of one shared settings row, which they save with saveUpdated and publish through
 * Utility.currentSettings. Every path that enables fingerprint, pattern, password or PIN clears
 * the other three flags, and the no-lock switch is checked when none is set. The updatingSwitches
 * flag must wrap setChecked calls that only mirror state, because an unguarded uncheck runs that
 * switch's off branch and clears its stored credential. Fingerprint is enabled through
 * BiometricPrompt and the Auth tasks, a pattern through two launches of the pattern activity, and
 * PIN, passwords and the question through dialogs. A PIN, password, common password or pattern can
 * be set up only after a reset question and answer exist.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.safedk.android.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import dialog.TaskDialog;

public class SettingsSecurityFragment extends Fragment {
    LinearLayout container;
    SwitchMaterial biometricSwitch;
    TextView biometricStatusText;
    SwitchMaterial patternSwitch;
    TextView patternChangeText;
    SwitchMaterial pinSwitch;
    TextView pinChangeText;
    SwitchMaterial loginPasswordSwitch;
    TextView loginPasswordChangeText;
    SwitchMaterial noLockSwitch;
    SwitchMaterial securityQuestionSwitch;
    TextView securityQuestionChangeText;
    SwitchMaterial commonLockSwitch;
    TextView commonLockChangeText;
    /**
     * Database singleton; used to load the settings row in the constructor, in onAttach and again
     * in onResume.
     */
    TaskNotesDatabase store;
    /**
     * First row returned by loadAll, edited in place by every listener. After a save,
     * Utility.currentSettings points to this same object, so later edits to it show through there
     * at once.
     */
    TaskNotesDatabase.Settings2 settings;
    /**
     * Set in onAttach only when the host is an AppCompatActivity; the dialogs, the prompt and the
     * Auth tasks all reach the UI through it.
     */
    AppCompatActivity activity;
    /**
     * Obtained in onAttach; used to raise the keyboard on dialog fields and on alert dismissals.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Holds the second drawing during pattern setup, which is compared with firstPattern.
     */
    private String currentPattern = "";
    /**
     * While true, every switch listener returns without acting. Set it around setChecked calls
     * that only mirror state, and reset it afterwards, or all switches stop responding.
     */
    boolean updatingSwitches = false;
    /**
     * 1 while waiting for the first drawing and 2 for the confirmation; onActivityResult ignores a
     * pattern result at any other value.
     */
    private int patternStep = 0;
    /**
     * First drawing, kept between the two launches of the pattern activity.
     */
    private String firstPattern = "";

    /**
     * Created lazily on first use and then kept; the error task cancels it but never sets it back
     * to null.
     */
    BiometricPrompt biometricPrompt = null;

    // Executor for biometric prompt
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // Indicates an authentication is still waiting for the user
    boolean awaitingBiometric = false;

    //Biometric switch listener
    CompoundButton.OnCheckedChangeListener biometricSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking the switch starts authentication but saves nothing: only setNoLock writes the
        // flag after a success, and the error task unchecks the switch again. Unchecking it clears
        // and saves the flag at once. The prompt reads biometricAuthCallback only when this method
        // runs, after all field initializers have finished, so that field being declared later
        // does no harm.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        // Lets onResume restart the prompt if the screen pauses before the user
                        // answers.
                        awaitingBiometric = true;
                        // start fingerprint authentication
                        // Ensure BiometricPrompt instance is initialized before using it
                        if (biometricPrompt == null) {
                            // The callbacks run on the fragment's single-thread executor rather
                            // than the UI thread, so the Auth tasks have to post back to the
                            // activity.
                            biometricPrompt = new BiometricPrompt(
                                    activity,
                                    executor,
                                    biometricAuthCallback
                            );
                        }

                        // Reuse a single helper to build the PromptInfo so onResume can also start authentication
                        BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
                        biometricPrompt.authenticate(promptInfo);
                    }
                    else {
                        // Saved at once; fingerprint has no hash or salt to clear.
                        settings.useFingerprintLock = 0;
                        //persist the value in storage
                        settings.saveUpdated();
                        //update the values in memory
                        Utility.currentSettings = settings;
                        //if all are false inside the database then update no lock switch
                        if (Utility.currentSettings.useFingerprintLock == 1 || settings.usePatternLock == 1 || settings.usePassword == 1 || settings.usePin == 1) {
                            //another lock is still enabled
                        }
                        else {
                            //set no lock
                            updatingSwitches = true;
                            // Guarded, so this only mirrors state; the no-lock listener would
                            // otherwise save again and uncheck every lock switch.
                            noLockSwitch.setChecked(true);
                            updatingSwitches = false;
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    // Authentication callback handler
    private BiometricPrompt.AuthenticationCallback biometricAuthCallback = new BiometricAuthCallback(this);

    //Pattern switch listener
    CompoundButton.OnCheckedChangeListener patternSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking the switch starts the two-step pattern capture, and the flag is saved only
        // after both drawings match. Unchecking it wipes the stored pattern hash and salt and
        // saves. This off branch also runs when code unchecks patternSwitch without the guard, as
        // onActivityResult does after a cancel or a mismatch.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        startPatternSetup();
                    }
                    else {
                        patternChangeText.setVisibility(View.GONE);
                        settings.lockPatternSalt = "";
                        settings.lockPattern="";
                        settings.usePatternLock = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                        // No-lock is checked only when none of the four lock flags is still 1
                        // after this save.
                        if (settings.useFingerprintLock != 1 && settings.usePatternLock != 1 && settings.usePassword != 1 && settings.usePin != 1) {
                            //set no lock
                            updatingSwitches = true;
                            noLockSwitch.setChecked(true);
                            updatingSwitches = false;
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    //Pin switch listener
    CompoundButton.OnCheckedChangeListener pinSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking opens the PIN dialog for a new PIN. Unchecking, whether by the user or by an
        // unguarded setChecked(false) from a cancelled dialog or a failed gate, clears the PIN
        // hash and salt and saves them.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        showPinDialog(false);
                    }
                    else {
                        settings.usePin = 0;
                        settings.pinSalt = "";
                        settings.pin = "";
                        //persist the value in storage
                        settings.saveUpdated();
                        //update the values in memory
                        Utility.currentSettings = settings;
                        pinChangeText.setVisibility(View.GONE);
                        //if all are false inside the database then update no lock switch
                        if (Utility.currentSettings.useFingerprintLock == 1 || settings.usePatternLock == 1 || settings.usePassword == 1 || settings.usePin == 1) {
                            //another lock is still enabled
                        }
                        else {
                            //set no lock
                            updatingSwitches = true;
                            noLockSwitch.setChecked(true);
                            updatingSwitches = false;
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    //Login password listener
    CompoundButton.OnCheckedChangeListener loginPasswordSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking opens the dialog for a new login password. Unchecking clears usePassword, the
        // hash and the salt, saves them, and then checks no-lock if no other lock flag is set.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        showLoginPasswordDialog(false);
                    }
                    else {
                        settings.usePassword = 0;
                        settings.passwordSalt = "";
                        settings.password = "";
                        //persist the value in storage
                        settings.saveUpdated();
                        loginPasswordChangeText.setVisibility(View.GONE);
                        //if all are false inside the database then update no lock switch
                        if (settings.useFingerprintLock == 1 || settings.usePatternLock == 1 || settings.usePassword == 1 || settings.usePin == 1) {
                            //another lock is still enabled
                        }
                        else {
                            //set no lock
                            updatingSwitches = true;
                            noLockSwitch.setChecked(true);
                            updatingSwitches = false;
                        }
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    //No lock switch listener
    CompoundButton.OnCheckedChangeListener noLockSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking no-lock turns off all four lock flags and saves. It then unchecks the four lock
        // switches under the guard, so their off branches don't save again. The security question
        // and common password are left as they are. Unchecking no-lock by hand changes nothing
        // stored.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        settings.useFingerprintLock = 0;
                        settings.usePassword = 0;
                        settings.usePin = 0;
                        settings.usePatternLock = 0;
                        //persist the values in storage
                        settings.saveUpdated();
                        //update settings in memory
                        Utility.currentSettings = settings;
                        // The switches only mirror the flags that were just saved, so their
                        // listeners must not act.
                        updatingSwitches = true;
                        biometricSwitch.setChecked(false);
                        patternSwitch.setChecked(false);
                        pinSwitch.setChecked(false);
                        loginPasswordSwitch.setChecked(false);
                        updatingSwitches = false;
                        patternChangeText.setVisibility(View.GONE);
                        pinChangeText.setVisibility(View.GONE);
                        loginPasswordChangeText.setVisibility(View.GONE);

                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    //Security Question listener
    CompoundButton.OnCheckedChangeListener securityQuestionSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking opens the question dialog. Unchecking is refused while usePatternLock, usePin,
        // usePassword or commonLockPasswordSet is 1: the switch is set back on under the guard and
        // an alert is shown. The fingerprint flag is not part of this test.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        showSecurityQuestionDialog();
                    }
                    else {
                        if (settings.usePatternLock == 1 || settings.usePin == 1 || settings.usePassword == 1 || settings.commonLockPasswordSet == 1) {
                            updatingSwitches = true;
                            securityQuestionSwitch.setChecked(true);
                            updatingSwitches = false;
                            Utility.showAlertDialog(activity,getString(R.string.alertBoxTitle),getString(R.string.cannotDeleteResetQuestion));
                            return;
                        }
                        // Once the question and answer are emptied and saved, every pattern, PIN
                        // and password setup gate sends the user back to the question dialog
                        // first.
                        securityQuestionChangeText.setVisibility(View.GONE);
                        settings.resetAnswer = "";
                        settings.resetQuestion = "";
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    //Common Password lock listener
    CompoundButton.OnCheckedChangeListener commonLockSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Checking opens the dialog for a new common password; unchecking clears its hash, salt
        // and set flag. This lock is kept apart from the four exclusive lock flags and never
        // touches the no-lock switch.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            try {
                if (!updatingSwitches) {
                    if (isChecked) {
                        showCommonPasswordDialog(false);
                    }
                    else {
                        commonLockChangeText.setVisibility(View.GONE);
                        settings.commonLockPassword = "";
                        settings.commonLockPasswordSet = 0;
                        settings.commonLockPasswordSalt = "";
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            } catch (Exception exc) {
            }
        }
    };

    public SettingsSecurityFragment() {
        // Loads the first settings row at construction, and onAttach loads it again. If the store
        // has no row, get(0) throws, the exception goes to Utility.handleException, and settings
        // stays null.
        try {
            store = TaskNotesDatabase.getInstance();
            settings = store.new Settings2().loadAll().get(0);
        } catch (Exception exc) {
            Utility.handleException(exc);
        }
    }

    // Helper: builds the BiometricPrompt.PromptInfo with app texts
    private BiometricPrompt.PromptInfo buildPromptInfo() {
        // The title joins the app name and the biometric note with one space. PromptInfo requires
        // negative button text when device credentials aren't allowed, and pressing that button
        // arrives in the error task as ERROR_NEGATIVE_BUTTON. Both the biometric listener and
        // onResume build their prompt info here.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(String.format("%s %s", getString(R.string.app_name), getString(R.string.biometricLoginNote)))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build();
    }

    //Show password dialog
    private void showPasswordDialog(Utility.password_types passwordType,boolean selChangePassword) {
        // One dialog serves three credential kinds. passwordType picks the input type, the title
        // and which fields are written. selChangePassword is true when a change text replaces an
        // existing credential and false when a switch enables a new one. Only an abandoned new
        // setup unchecks its switch.
        try {
            TaskDialog dialog = new TaskDialog(activity);
            // A one-element array, so the dismiss listener below can read it; that listener
            // destroys any ad view held here.
            final MaxAdView[] views = { null };
            //handle when cancel is called
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Called on a back press or a touch outside the dialog. For a new setup the switch
                // is unchecked without the guard, so that switch's off branch runs and saves its
                // credential as cleared; a change leaves everything as stored.
                @Override
                public void onCancel(DialogInterface dialog) {
                    //uncheck the switch if we are not changing an existing password
                    try {
                        if (passwordType == Utility.password_types.login_password) {
                            if (!selChangePassword) {
                                loginPasswordSwitch.setChecked(false);
                                loginPasswordChangeText.setVisibility(View.GONE);
                            }
                        }
                        else if (passwordType == Utility.password_types.pin) {
                            if (!selChangePassword) {
                                pinSwitch.setChecked(false);
                                pinChangeText.setVisibility(View.GONE);
                            }
                        }
                        else if (passwordType == Utility.password_types.common_lock_password) {
                            if (!selChangePassword) {
                                commonLockSwitch.setChecked(false);
                                commonLockChangeText.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception exc) {
                    }
                }
            });
            Window window = dialog.getWindow();
            // Asks for the keyboard to open with the dialog; showSoftInput below asks again for
            // the focused field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setContentView(R.layout.alert_dialog_password);

            try {
                // Wrapped in its own try, so a failure here still lets the rest of the dialog be
                // built.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            catch (Exception e) {
            }

            TextView title = dialog.findViewById(R.id.title);
            final TextInputEditText passwordText = dialog.findViewById(R.id.password);
            final TextInputEditText confirm_password = dialog.findViewById(R.id.confirm_password);
            if (passwordType == Utility.password_types.login_password) {
                // The two constants use different bits, so adding them gives the same value as
                // OR-ing them: a text field with masked input.
                passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                confirm_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                if (selChangePassword) {
                    title.setText(getString(R.string.setLoginPasswordTitleChange));
                } else {
                    title.setText(getString(R.string.setLoginPasswordTitle));
                }
            } else if (passwordType == Utility.password_types.common_lock_password) {
                passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                confirm_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                if (selChangePassword) {
                    title.setText(getString(R.string.commonPasswordTitleChange));
                } else {
                    title.setText(getString(R.string.setCommonPasswordTitle));
                }
            } else if (passwordType == Utility.password_types.pin) {
                // A numeric field with masked digits; only the PIN gets a hint.
                passwordText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                confirm_password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                if (selChangePassword) {
                    title.setText(getString(R.string.setPinTitleChange));
                } else {
                    title.setText(getString(R.string.setPinTitle));
                }
                passwordText.setHint(getString(R.string.pinHint));
            }

            // Initialize banner ad using shared helper
            AdBannerHelper.initDialogAd(dialog, activity);

            // Clean up ad when dialog is dismissed
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (views[0] != null) {
                        views[0].destroy();
                    }
                }
            });

            passwordText.requestFocus();
            inputMethodManager.showSoftInput(passwordText, 0);

            // The close icon follows the same unchecking rule as the cancel listener, then calls
            // dismiss, which does not fire onCancel.
            ImageView cancel = dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //if we are not doing change password uncheck
                        if (passwordType == Utility.password_types.login_password) {
                            if (!selChangePassword) {
                                loginPasswordSwitch.setChecked(false);
                                loginPasswordChangeText.setVisibility(View.GONE);
                            }
                        }
                        else if (passwordType == Utility.password_types.pin) {
                            if (!selChangePassword) {
                                pinSwitch.setChecked(false);
                                pinChangeText.setVisibility(View.GONE);
                            }
                        }
                        else if (passwordType == Utility.password_types.common_lock_password) {
                            if (!selChangePassword) {
                                commonLockSwitch.setChecked(false);
                                commonLockChangeText.setVisibility(View.GONE);
                            }
                        }
                        dialog.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });


            MaterialButton saveButton = dialog.findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                // Validates both fields, then writes the chosen credential. The length test uses
                // the trimmed entry: "  ab  " becomes "ab", which has 2 characters and is
                // rejected.
                @Override
                public void onClick(View v) {
                    //Save the password
                    try {
                            //check if the password is less than four
                            String strPass = passwordText.getText().toString().trim();
                            if (strPass.length() < 4) {
                                AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
                                alertDialog.setTitle(getString(R.string.success_message));
                                alertDialog.setMessage(getString(R.string.passwordMustBeFourChars));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                passwordText.requestFocus();
                                                inputMethodManager.showSoftInput(passwordText, 0);
                                            }
                                        });
                                alertDialog.show();
                                return;
                            }

                            String strPassConfirm = confirm_password.getText().toString();
                            // The match test compares the untrimmed field with the confirmation,
                            // so "abcd " against "abcd" fails even though the hash would be built
                            // from "abcd".
                            if (!passwordText.getText().toString().equals(strPassConfirm)) {
                                AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
                                alertDialog.setTitle(getString(R.string.success_message));
                                alertDialog.setMessage(getString(R.string.passwordsDontMatch));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirm_password.requestFocus();
                                                inputMethodManager.showSoftInput(confirm_password, 0);
                                            }
                                        });
                                alertDialog.show();
                                return;
                            }


                            // The login password becomes the only exclusive lock. A fresh random
                            // salt is stored, and the hash is md5Hex of the trimmed entry followed
                            // by that salt, so any check has to rebuild that same string.
                            if (passwordType == Utility.password_types.login_password) {
                                settings.usePassword = 1;
                                settings.passwordSalt = Utility.randomUuid();
                                settings.password = Utility.md5Hex(strPass + settings.passwordSalt);
                                settings.lockPattern = "";
                                settings.usePatternLock = 0;
                                settings.lockPatternSalt = "";
                                settings.useFingerprintLock = 0;
                                settings.usePin = 0;
                                // The UI changes only if the save succeeds. On failure the dialog
                                // stays open, but the in-memory settings already hold the new
                                // values.
                                if (settings.saveUpdated()) {
                                    Utility.currentSettings = settings;
                                    patternChangeText.setVisibility(View.GONE);
                                    pinChangeText.setVisibility(View.GONE);
                                    loginPasswordChangeText.setVisibility(View.VISIBLE);
                                    // Guarded, so unchecking the other lock switches doesn't save
                                    // their cleared state a second time.
                                    updatingSwitches = true;
                                    biometricSwitch.setChecked(false);
                                    patternSwitch.setChecked(false);
                                    pinSwitch.setChecked(false);
                                    updatingSwitches = false;
                                    dialog.dismiss();
                                    // Left unguarded because the no-lock listener does nothing
                                    // when its switch is unchecked.
                                    noLockSwitch.setChecked(false);
                                }
                            } else if (passwordType == Utility.password_types.pin) {
                                // Same scheme for the PIN, with its own salt; the pattern,
                                // fingerprint and password flags are cleared.
                                settings.usePin = 1;
                                settings.pinSalt = Utility.randomUuid();
                                settings.pin = Utility.md5Hex(strPass + settings.pinSalt);
                                settings.lockPattern = "";
                                settings.usePatternLock = 0;
                                settings.lockPatternSalt = "";
                                settings.useFingerprintLock = 0;
                                settings.usePassword = 0;
                                if (settings.saveUpdated()) {
                                    Utility.currentSettings = settings;
                                    patternChangeText.setVisibility(View.GONE);
                                    pinChangeText.setVisibility(View.VISIBLE);
                                    loginPasswordChangeText.setVisibility(View.GONE);
                                    updatingSwitches = true;
                                    biometricSwitch.setChecked(false);
                                    patternSwitch.setChecked(false);
                                    loginPasswordSwitch.setChecked(false);
                                    updatingSwitches = false;
                                    dialog.dismiss();
                                    noLockSwitch.setChecked(false);
                                }
                            } else if (passwordType == Utility.password_types.common_lock_password) {
                                // The common password is saved alongside whichever exclusive lock
                                // is active; no other lock flag is touched.
                                settings.commonLockPasswordSalt = Utility.randomUuid();
                                settings.commonLockPassword = Utility.md5Hex(strPass + settings.commonLockPasswordSalt);
                                settings.commonLockPasswordSet = 1;
                                //ensure we have the security question set and answered
                                if (settings.saveUpdated()) {
                                    // showCommonPasswordDialog lets this dialog open only when a
                                    // question exists, so this normally re-checks the question
                                    // switch under the guard.
                                    if (settings.resetQuestion != null && settings.resetQuestion.trim().length() > 0 && settings.resetAnswer != null && settings.resetAnswer.trim().length() > 0) {
                                        updatingSwitches = true;
                                        securityQuestionSwitch.setChecked(true);
                                        updatingSwitches = false;
                                    }
                                    Utility.currentSettings = settings;
                                    commonLockChangeText.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                }
                            }
                    } catch (Exception exc) {
                        Utility.handleException(exc);
                    }
                }
            });

            // Focus is requested again just before show(), after all listeners are attached.
            passwordText.requestFocus();
            dialog.show();

            // Expand the dialog width to full screen
            try {
                // Stretches the dialog to full width and keeps its height to its content; a
                // failure here is reported but the dialog stays shown.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            catch (Exception e) {
                Utility.handleException(e);
            }
        } catch (Exception exc) {
            Utility.handleException(exc);
        }
    }

    //Show security question dialog
    private void  showSecurityQuestionDialog() {
        // Edits the reset question and answer, prefilled from settings, which are stored as
        // entered but trimmed. However the dialog closes, the question switch is unchecked while
        // either stored value is blank. Any exception while building the dialog is discarded.
        try {
            TaskDialog dialog = new TaskDialog(activity);
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setContentView(R.layout.alert_dialog_pin);

            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            catch (Exception e) {
            }

            final EditText question = dialog.findViewById(R.id.filename);
            final EditText answer = dialog.findViewById(R.id.file_extension);
            question.setText(settings.resetQuestion);
            answer.setText(settings.resetAnswer);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Runs after every dismissal, including after a save, when both values are present
                // and nothing happens. When a value is blank, the unguarded uncheck runs the
                // question listener's off branch, which, with no lock set, saves the question
                // fields as empty.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //if we dont have both question and answer we set the security question switch to false
                    if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
                        securityQuestionSwitch.setChecked(false);
                    }
                }
            });

            // Initialize banner ad using shared helper
            AdBannerHelper.initDialogAd(dialog, activity);

            // Focus starts on the question field, which the save button also checks first.
            question.requestFocus();

            ImageView cancel = dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The stored values decide this, not the field text, so unsaved typing
                        // does not keep the switch on.
                        if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
                            securityQuestionSwitch.setChecked(false);
                        }
                        dialog.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });

            MaterialButton saveButton = dialog.findViewById(R.id.save_question);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Save the security question
                    try {

                            // A blank question is rejected before the answer is checked. Both
                            // alerts use the same message and move focus to the field that needs
                            // fixing.
                            if (question.getText().toString().trim().equals("")) {
                                AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
                                alertDialog.setTitle(getString(R.string.alertBoxTitle));
                                alertDialog.setMessage(getString(R.string.security_question_title));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                question.requestFocus();
                                                inputMethodManager.showSoftInput(question, 0);
                                            }
                                        });
                                alertDialog.show();
                                return;
                            }

                            if (answer.getText().toString().trim().equals("")) {
                                AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
                                alertDialog.setTitle(getString(R.string.alertBoxTitle));
                                alertDialog.setMessage(getString(R.string.security_question_title));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                answer.requestFocus();
                                                inputMethodManager.showSoftInput(answer, 0);
                                            }
                                        });
                                alertDialog.show();
                                return;
                            }

                            // Stored trimmed, so "  Pet?  " is saved as "Pet?".
                            settings.resetQuestion = question.getText().toString().trim();
                            settings.resetAnswer = answer.getText().toString().trim();
                            // The switch and change text are updated only when saveUpdated returns
                            // true; otherwise the dialog stays open.
                            if (settings.saveUpdated()) {
                                if (settings.resetQuestion != null && settings.resetQuestion.trim().length() > 0 && settings.resetAnswer != null && settings.resetAnswer.trim().length() > 0) {
                                    updatingSwitches = true;
                                    securityQuestionSwitch.setChecked(true);
                                    updatingSwitches = false;
                                }
                                Utility.currentSettings = settings;
                                securityQuestionChangeText.setVisibility(View.VISIBLE);
                                dialog.dismiss();
                            }
                    } catch (Exception exc) {
                        Utility.handleException(exc);
                    }
                }
            });
            dialog.show();
        }
        catch (Exception exc) {
        }
    }

    /**
     * Binds UI views, wires up listeners and sets the switches from the stored settings;
     * the biometric option is shown according to the device's biometric status.
     */
    private void bindViews(final View view) {
        try {
            this.container = view.findViewById(R.id.settings_security_view);
            this.biometricSwitch = view.findViewById(R.id.biometric_switch);
            this.biometricStatusText = view.findViewById(R.id.biometric_status_text);
            //based on availability 
            BiometricSupport.FingerprintStatus status = BiometricSupport.checkFingerprintAvailability(activity);
            if (!status.enrolled) {
                this.container.setVisibility(View.GONE);
                this.biometricSwitch.setVisibility(View.GONE);
                this.biometricStatusText.setVisibility(View.GONE);
            }
            else {
                //we are showing the container to show that biometic switch is enrolled;
                this.container.setVisibility(View.VISIBLE);
                this.biometricSwitch.setVisibility(View.VISIBLE);
                if (!status.available) {
                    this.biometricStatusText.setVisibility(View.VISIBLE);
                    this.biometricSwitch.setEnabled(false);
                    this.biometricStatusText.setText(status.message);
                }
                else {
                    this.biometricSwitch.setEnabled(true);
                    this.biometricStatusText.setVisibility(View.GONE);
                }
            }
            // Listeners are attached before the stored state is applied, so the block below has to
            // run with updatingSwitches set.
            this.biometricSwitch.setOnCheckedChangeListener(biometricSwitchListener);
            this.patternSwitch = view.findViewById(R.id.pattern_switch);
            this.patternChangeText = view.findViewById(R.id.pattern_change_text);
            this.patternSwitch.setOnCheckedChangeListener(patternSwitchListener);
            // Tapping the change text starts a new capture without changing the switch; a failed
            // capture still unchecks it in onActivityResult.
            this.patternChangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPatternSetup();
                }
            });


            this.pinSwitch = view.findViewById(R.id.pin_switch);
            this.pinChangeText = view.findViewById(R.id.pin_change_text);
            this.pinSwitch.setOnCheckedChangeListener(pinSwitchListener);
            this.pinChangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true marks this as a change, so cancelling the dialog keeps the PIN switch
                    // on.
                    showPinDialog(true);
                }
            });

            this.loginPasswordSwitch = view.findViewById(R.id.login_password_switch);
            this.loginPasswordChangeText = view.findViewById(R.id.login_password_change_text);
            this.loginPasswordSwitch.setOnCheckedChangeListener(loginPasswordSwitchListener);
            this.loginPasswordChangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginPasswordDialog(true);
                }
            });

            this.noLockSwitch = view.findViewById(R.id.no_lock_switch);
            this.noLockSwitch.setOnCheckedChangeListener(noLockSwitchListener);

            this.securityQuestionSwitch = view.findViewById(R.id.security_question_switch);
            this.securityQuestionChangeText = view.findViewById(R.id.security_question_change_text);
            this.securityQuestionSwitch.setOnCheckedChangeListener(securityQuestionSwitchListener);
            this.securityQuestionChangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSecurityQuestionDialog();
                }
            });

            this.commonLockSwitch = view.findViewById(R.id.common_password_lock_switch);
            this.commonLockChangeText = view.findViewById(R.id.common_password_change_text);
            this.commonLockSwitch.setOnCheckedChangeListener(commonLockSwitchListener);
            this.commonLockChangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommonPasswordDialog(true);
                }
            });

            // Each setChecked below only mirrors stored values; with the guard set, no listener
            // saves or opens a dialog.
            updatingSwitches = true;
            //set the status of security question
            if (settings.resetQuestion != null) {
                // The question counts as set only when both question and answer are non-blank
                // after trimming; a null question goes to the outer else.
                if (settings.resetQuestion.trim().length() > 0 && settings.resetAnswer != null && settings.resetAnswer.trim().length() > 0) {
                    this.securityQuestionSwitch.setChecked(true);
                    securityQuestionChangeText.setVisibility(View.VISIBLE);
                }
                else {
                    this.securityQuestionSwitch.setChecked(false);
                    securityQuestionChangeText.setVisibility(View.GONE);
                }
            }
            else {
                this.securityQuestionSwitch.setChecked(false);
                securityQuestionChangeText.setVisibility(View.GONE);
            }

            //Set the status of the common passwword lock
            if (settings.commonLockPasswordSet == 1) {
                this.commonLockSwitch.setChecked(true);
                commonLockChangeText.setVisibility(View.VISIBLE);
            }
            else {
                this.commonLockSwitch.setChecked(false);
                commonLockChangeText.setVisibility(View.GONE);
            }

            //set the correct switch to checked
            if (settings.useFingerprintLock == 1) {
                biometricSwitch.setChecked(true);
            }
            else {
                biometricSwitch.setChecked(false);
            }

            if (settings.usePatternLock == 1) {
                patternSwitch.setChecked(true);
                patternChangeText.setVisibility(View.VISIBLE);
                currentPattern = settings.password;
            }
            else {
                patternSwitch.setChecked(false);
                patternChangeText.setVisibility(View.GONE);
                currentPattern = "";
            }

            if (settings.usePassword == 1) {
                loginPasswordSwitch.setChecked(true);
                loginPasswordChangeText.setVisibility(View.VISIBLE);
            }
            else {
                loginPasswordSwitch.setChecked(false);
                loginPasswordChangeText.setVisibility(View.GONE);
            }

            if (settings.usePin == 1) {
                pinSwitch.setChecked(true);
                pinChangeText.setVisibility(View.VISIBLE);
            }
            else {
                pinSwitch.setChecked(false);
                pinChangeText.setVisibility(View.GONE);
            }

            //set no lock if all the other settings except security question are false in the database
            if (settings.useFingerprintLock != 1 && settings.usePatternLock != 1 && settings.usePassword != 1 && settings.usePin != 1) {
                //set no lock
                noLockSwitch.setChecked(true);
            }
            else {
                //set no lock to false
                noLockSwitch.setChecked(false);
            }
            // Released only after every switch holds its stored state, including no-lock, which is
            // checked exactly when none of the four flags is 1; for example, usePin 1 leaves it
            // off.
            updatingSwitches = false;
        }
        catch (Exception exc) {
            Utility.handleException(exc);
            // Also reset on failure, or every listener would keep ignoring the user.
            updatingSwitches = false;
        }
    }

    //enable the fingerprint lock and turn off the other locks
    final void setNoLock() {
        // Called after a successful biometric match: fingerprint becomes the only exclusive lock
        // and is saved. The biometric switch stays as the user checked it; the other lock switches
        // and no-lock are unchecked under the guard.
        settings.useFingerprintLock = 1;
        settings.usePassword = 0;
        settings.usePin = 0;
        settings.usePatternLock = 0;
        //persist the values in storage
        settings.saveUpdated();
        Utility.currentSettings = settings;
        updatingSwitches = true;
        patternSwitch.setChecked(false);
        pinSwitch.setChecked(false);
        loginPasswordSwitch.setChecked(false);
        noLockSwitch.setChecked(false);
        updatingSwitches = false;
        loginPasswordChangeText.setVisibility(View.GONE);
        pinChangeText.setVisibility(View.GONE);
        patternChangeText.setVisibility(View.GONE);
    }

    /**
     * Gate for the common password: without a non-blank reset question and answer, it opens the
     * question dialog, shows an alert and unchecks the switch. That uncheck is unguarded, so the
     * common lock listener clears and saves the common password fields.
     */
    private void showCommonPasswordDialog(boolean asChangePassword) {
        //before we go any further we need to have a security question which will help in password reset
        if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
            showSecurityQuestionDialog();
            Utility.showAlertDialog(activity,getString(R.string.alertBoxTitle),getString(R.string.needResetPrompt));
            commonLockSwitch.setChecked(false);
            return;
        }
        showPasswordDialog(Utility.password_types.common_lock_password,asChangePassword);
    }
    /**
     * Same gate for the PIN; the unguarded uncheck runs the PIN off branch, which also checks
     * no-lock when no lock flag is set.
     */
    private void showPinDialog(boolean asChangePassword) {
        //before we go any further we need to have a security question which will help in password reset
        if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
            showSecurityQuestionDialog();
            Utility.showAlertDialog(activity,getString(R.string.alertBoxTitle),getString(R.string.needResetPrompt));
            pinSwitch.setChecked(false);
            pinChangeText.setVisibility(View.GONE);
            return;
        }
        showPasswordDialog(Utility.password_types.pin,asChangePassword);
    }
    /**
     * Same gate for the login password, with the same unguarded uncheck.
     */
    private void showLoginPasswordDialog(boolean asChangePassword) {
        //before we go any further we need to have a security question which will help in password reset
        if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
            showSecurityQuestionDialog();
            Utility.showAlertDialog(activity,getString(R.string.alertBoxTitle),getString(R.string.needResetPrompt));
            loginPasswordSwitch.setChecked(false);
            return;
        }
        showPasswordDialog(Utility.password_types.login_password,asChangePassword);
    }
    /**
     * Same gate, then starts capture at step 1 with both drawings reset. The count extra tells the
     * pattern activity which step it is on, and its result comes back under the chipSpacing
     * request code.
     */
    private void startPatternSetup() {
        //before we go any further we need to have a security question which will help in password reset
        if (settings.resetQuestion == null || settings.resetQuestion.trim().length() == 0 || settings.resetAnswer == null || settings.resetAnswer.trim().length() == 0) {
            showSecurityQuestionDialog();
            Utility.showAlertDialog(activity,getString(R.string.alertBoxTitle),getString(R.string.needResetPrompt));
            patternSwitch.setChecked(false);
            patternChangeText.setVisibility(View.GONE);
            return;
        }
        patternStep  = 1;
        firstPattern = "";
        currentPattern = "";
        Intent startPatternLockIntent = new Intent(activity,com.norvezo.tasknotes.patternLockGenerateActivity.class);
        startPatternLockIntent.putExtra("pattern_lock_count",patternStep);
        startActivityForResultLogged(this,startPatternLockIntent,com.norvezo.tasknotes.Utility.chipSpacing);
    }

    /**
     * Drives the two-step pattern capture. Under chipSpacing, the first OK result with a
     * LockPattern extra is kept and the activity is launched again for step 2, whose result is
     * compared with it. A match saves the pattern as the only exclusive lock. A mismatch, a cancel
     * or a missing extra unchecks the switch unguarded, and its off branch wipes any stored
     * pattern, including one being changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentFrom) {
        super.onActivityResult(requestCode, resultCode, intentFrom);
        if(requestCode == com.norvezo.tasknotes.Utility.chipSpacing){
            // Only an OK result is read; on the other branch intentFrom is never touched.
            if(resultCode == android.app.Activity.RESULT_OK) {
                if (intentFrom.hasExtra("LockPattern")) {
                    // A result that arrives while patternStep is neither 1 nor 2, such as 0 in a
                    // new fragment instance, is ignored.
                    if(patternStep==1) {
                        //save the pattern just created
                        patternStep += 1;
                        firstPattern = intentFrom.getStringExtra("LockPattern");
                        Intent startPatternLockIntent = new Intent(activity,com.norvezo.tasknotes.patternLockGenerateActivity.class);
                        startPatternLockIntent.putExtra("pattern_lock_count",patternStep);
                        startActivityForResultLogged(this,startPatternLockIntent,com.norvezo.tasknotes.Utility.chipSpacing);
                    }
                    else if (patternStep==2){
                        currentPattern  = intentFrom.getStringExtra("LockPattern");
                        // Compared before trimming; only the stored hash uses the trimmed drawing
                        // with a new salt.
                        if (firstPattern.equals(currentPattern)){
                            patternChangeText.setVisibility(View.VISIBLE);
                            pinChangeText.setVisibility(View.GONE);
                            loginPasswordChangeText.setVisibility(View.GONE);
                            // Guarded, so the other lock switches turn off without saving their
                            // cleared state again; the settings below are saved once.
                            updatingSwitches = true;
                            pinSwitch.setChecked(false);
                            loginPasswordSwitch.setChecked(false);
                            biometricSwitch.setChecked(false);
                            updatingSwitches = false;
                            settings.lockPatternSalt = Utility.randomUuid();
                            settings.lockPattern = Utility.md5Hex(currentPattern.trim() + settings.lockPatternSalt);
                            settings.usePatternLock = 1;
                            settings.useFingerprintLock = 0;
                            settings.usePin= 0;
                            settings.usePassword=0;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                            // Unguarded, but the no-lock listener ignores an uncheck.
                            noLockSwitch.setChecked(false);
                            Toast.makeText(activity,getString(R.string.patternSet),Toast.LENGTH_LONG).show();
                            patternChangeText.setVisibility(View.VISIBLE);
                        }
                        else {
                            Utility.showAlertDialog(activity,getString(R.string.success_message),getString(R.string.passwordsDontMatch));
                            patternChangeText.setVisibility(View.GONE);
                            // Unguarded, so the pattern off branch clears and saves the pattern
                            // fields.
                            patternSwitch.setChecked(false);
                        }
                    }
                } else {
                    //uncheck the pattern lock
                    patternChangeText.setVisibility(View.GONE);
                    patternSwitch.setChecked(false);
                }
            }
            else {
                //uncheck the pattern lock
                patternChangeText.setVisibility(View.GONE);
                patternSwitch.setChecked(false);
            }
        }
        else if (requestCode== com.norvezo.tasknotes.Utility.fontColorCode){
            // Results under this request code run the same capture and relaunch step 2 under it,
            // but a failure leaves the switch alone and no-lock is not touched.
            if(resultCode == android.app.Activity.RESULT_OK) {
                if (intentFrom.hasExtra("LockPattern")) {
                    if(patternStep==1) {
                        //save the pattern just created
                        patternStep += 1;
                        firstPattern = intentFrom.getStringExtra("LockPattern");
                        Intent startPatternLockIntent = new Intent(activity,com.norvezo.tasknotes.patternLockGenerateActivity.class);
                        startPatternLockIntent.putExtra("pattern_lock_count",patternStep);
                        startActivityForResultLogged(this,startPatternLockIntent,com.norvezo.tasknotes.Utility.fontColorCode);
                    }
                    else if (patternStep==2){
                        currentPattern  = intentFrom.getStringExtra("LockPattern");
                        if (firstPattern.equals(currentPattern)){
                            patternChangeText.setVisibility(View.VISIBLE);
                            pinChangeText.setVisibility(View.GONE);
                            loginPasswordChangeText.setVisibility(View.GONE);
                            updatingSwitches = true;
                            biometricSwitch.setChecked(false);
                            pinSwitch.setChecked(false);
                            loginPasswordSwitch.setChecked(false);
                            updatingSwitches = false;
                            settings.lockPatternSalt = Utility.randomUuid();
                            settings.lockPattern = Utility.md5Hex(currentPattern.trim() + settings.lockPatternSalt);
                            settings.usePin= 0;
                            settings.usePassword=0;
                            settings.useFingerprintLock = 0;
                            settings.usePatternLock = 1;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                            Toast.makeText(activity,getString(R.string.patternSet),Toast.LENGTH_LONG).show();
                        }
                        else {
                            // On a mismatch nothing is saved and the switches keep their state.
                            Utility.showAlertDialog(activity,getString(R.string.success_message),getString(R.string.passwordsDontMatch));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Reloads the settings row on every attach. The activity and keyboard service are
            // cached only for an AppCompatActivity host; otherwise they stay as they were.
            store = TaskNotesDatabase.getInstance();
            settings = store.new Settings2().loadAll().get(0);
            if (context instanceof AppCompatActivity) {
                activity = (AppCompatActivity) context;
                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }


        } catch (Exception exc) {
            Utility.handleException(exc);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning true reports every menu item as handled here.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the view itself; bindViews must run
        // before it is returned.
        View view = inflater.inflate(R.layout.fragment_settings_security,container,false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed: take up what the other pages saved meanwhile.
        try {
            // Replaces the settings object, but the switches keep the state set in bindViews.
            // Utility.currentSettings still points to the previous object until the next save
            // assigns it.
            settings = store.new Settings2().loadAll().get(0);
        } catch (Exception exc) {
            Utility.handleException(exc);
        }
        // If we are waiting for an authentication, ensure the BiometricPrompt instance
        // and authentication are restored (initialized) after a pause/resume cycle
        new Thread(new Runnable() {
            // The worker thread only posts to the UI thread. There, while awaitingBiometric is
            // set, the prompt is created if needed and authentication starts again; the Auth tasks
            // clear the flag when a result arrives.
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (awaitingBiometric) {
                                    if (biometricPrompt == null) {
                                        biometricPrompt = new BiometricPrompt(
                                                activity,
                                                executor,
                                                biometricAuthCallback
                                        );
                                    }
                                    BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
                                    biometricPrompt.authenticate(promptInfo);
                                }
                            } catch (Exception exc) {
                            }
                        }
                    });
                } catch (Exception exc) {
                }
            }
        }).start();
        // Logged on every resume, not only the first.
        AnalyticsLogger.logScreenView("Security","Settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor the prompt was built with; any callback submitted after this is
        // rejected. A new fragment instance gets its own executor from the field initializer.
        executor.shutdown();
    }

    // Logs the call, then starts the activity for a result unless the intent is null
    public static void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
        // Logged before the null check, so a call with a null intent is still recorded.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
