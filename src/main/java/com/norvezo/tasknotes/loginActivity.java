/*
 * Shows a password or PIN login screen and, through a security question, lets the user set a new
 * password. onCreate loads the first Settings2 record, which supplies the question and answer, and
 * hands the entered text to PinValidator: verifyPin for login and savePin for a new password. The
 * isPIN intent extra switches the fields to numeric input. Sections are toggled by hand:
 * forgotLink hides recoverySection and shows pinSection with the answer field, a matching answer
 * swaps pinSection for mainSection with the new-password fields, and a successful save hides both
 * and shows recoverySection again.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import auth.PinChange;
import auth.PinInput;
import auth.PinValidator;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public class loginActivity extends LocalizationAppCompatActivity {

    TaskNotesDatabase database;
    
    /**
     * Both of its calls receive this activity and the settings record, along with the trimmed
     * input.
     */
    PinValidator loginHandler;

    EditText passwordInput;
    
    TextInputEditText confirmPasswordInput;

    TextInputEditText newPasswordInput;

    LinearLayout mainSection;

    LinearLayout pinSection;

    LinearLayout recoverySection;

    EditText securityAnswerInput;

    TextView hintView;

    TextView titleView;

    TextView forgotLink;

    /**
     * The first Settings2 row, loaded in onCreate; it supplies resetQuestion and resetAnswer and
     * is passed to every PinValidator call.
     */
    TaskNotesDatabase.Settings2 category;

    /**
     * Taken from the isPIN extra and false when that extra is absent; it switches the password
     * fields to numeric password input and swaps in the PIN hint and label texts.
     */
    private boolean isPinMode = false;
    private MaxAdView adView;

    /**
     * Hides the question and new-password sections; recoverySection is shown or hidden separately.
     */
    private void hideSections() {
        mainSection.setVisibility(View.GONE);
        pinSection.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        // Result code 0 is Activity.RESULT_CANCELED, which tells the caller that no login took
        // place.
        setResult(0, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views use it.
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.activity_login);
        
        try {
            database = TaskNotesDatabase.getInstance();

            // Expects at least one Settings2 row; an empty result throws, and the catch at the end
            // of onCreate then skips all the remaining setup.
            category =
                    (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);

            loginHandler = new PinValidator();

            adView = app.analytics.AdBannerHelper.initBannerAd(this);

            if (getIntent().hasExtra("isPIN")) {
                isPinMode = getIntent().getBooleanExtra("isPIN", false);
            }

            app.tasknotes.rx.RepoActions.activityOpenAsync();

            passwordInput = (EditText) findViewById(R.id.txtPassword);
            // Pressing Done on the keyboard submits the trimmed text exactly as btnLogin does;
            // other editor actions are not consumed.
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            loginHandler.verifyPin(
                                    loginActivity.this,
                                    new PinInput(passwordInput.getText().toString().trim(), isPinMode),
                                    category
                            );
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                        handled = true; // consume the event
                    }
                    return handled;
                }
            });

            titleView = (TextView) findViewById(R.id.txtLabel2);
            MaterialButton btnLogin = (MaterialButton) findViewById(R.id.btnLogin);
            MaterialButton btnChange = (MaterialButton) findViewById(R.id.btnChange);
            MaterialButton btnRecover = (MaterialButton) findViewById(R.id.btnRecover);
            forgotLink = (TextView) findViewById(R.id.forgot_pin_link);
            recoverySection = (LinearLayout) findViewById(R.id.section3);
            pinSection = (LinearLayout) findViewById(R.id.section2);
            hintView = (TextView) findViewById(R.id.txtSecurityQuestion);
            securityAnswerInput= (EditText) findViewById(R.id.txtAnswerQuestion);

            mainSection = (LinearLayout) findViewById(R.id.section1);

            hintView.setText(category.resetQuestion);
            newPasswordInput = ((TextInputEditText) findViewById(R.id.txtNewPassword));
            confirmPasswordInput = ((TextInputEditText) findViewById(R.id.txtConfirmPassword));


            // Only in PIN mode do the fields get numeric input; confirmPasswordInput gets no PIN
            // hint, and password mode keeps the layout's texts.
            if (isPinMode) {
                passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                newPasswordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                passwordInput.setHint(getString(R.string.pin_hint));
                newPasswordInput.setHint(getString(R.string.pin_hint));
                forgotLink.setText(getString(R.string.forgot_pin));
                titleView.setText(getString(R.string.login_pin_hint));
            }

            // recoverySection keeps its layout state while the other two sections start hidden.
            hideSections();
            forgotLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the typed password before switching to the question section.
                    passwordInput.setText("");
                    recoverySection.setVisibility(View.GONE);
                    pinSection.setVisibility(View.VISIBLE);
                    securityAnswerInput.requestFocus();
                }
            });

            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        loginHandler.verifyPin(
                                loginActivity.this,
                                new PinInput(passwordInput.getText().toString().trim(), isPinMode),
                                category
                        );
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }

                }
            });

            btnRecover.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Both strings are lowercased before comparison, but neither is trimmed.
                    // Example: "Blue" matches a stored "blue", while "blue " does not.
                    if (securityAnswerInput.getText().toString().toLowerCase().equals(category.resetAnswer.toLowerCase())) {
                        pinSection.setVisibility(View.GONE);
                        mainSection.setVisibility(View.VISIBLE);
                        newPasswordInput.requestFocus();
                    } else {
                        pinSection.setVisibility(View.VISIBLE);
                        mainSection.setVisibility(View.GONE);
                        // A wrong answer keeps the question section open and shows a dialog whose
                        // OK button only dismisses it.
                        AlertDialog dialog = new MaterialAlertDialogBuilder(loginActivity.this).create();
                        dialog.setTitle(getString(R.string.password_change));
                        dialog.setMessage(getString(R.string.question_no_match));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.click_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.show();
                    }
                }
            });

            btnChange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        // Only a true result clears the answer and returns to recoverySection with
                        // focus on the password field; on false, the typed fields stay as they
                        // are.
                        if (loginHandler.savePin(
                                loginActivity.this,
                                new PinChange(
                                        newPasswordInput.getText().toString().trim(),
                                        confirmPasswordInput.getText().toString().trim(),
                                        isPinMode
                                ),
                                category
                        )) {
                            securityAnswerInput.setText("");
                            hideSections();
                            recoverySection.setVisibility(View.VISIBLE);
                            passwordInput.requestFocus();
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }

            });

            // Focuses the password field and asks for the soft keyboard as soon as the screen
            // opens.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            passwordInput.requestFocus();
            imm.showSoftInput(passwordInput, 0);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // adView is null when onCreate never reached it or initBannerAd returned null; errors
            // during destroy are ignored.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the screen returns to the foreground.
        app.analytics.AnalyticsLogger.logScreenView("Login", "Login");
    }
}
