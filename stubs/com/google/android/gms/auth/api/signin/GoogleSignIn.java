/*
 * Stand-in for Play services' Google sign-in (a sign-in service, not rebuilt here). The sign-in
 * screen is the platform's account chooser, so the account is one chosen on this machine; the
 * signed-in account is kept in the app's preferences until sign-out or revoke. While an account
 * is signed in, GoogleAccountCredential hands out a token for it that the Drive stand-in server
 * (localserver.DriveServer) accepts.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return getClient((Context) activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        String email = prefs(appContext).getString("account", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    // The chooser's result names the account; it becomes the signed-in one.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || appContext == null)
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        prefs(appContext).edit().putString("account", email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    // The bearer token of a signed-in account; null once it is signed out.
    public static String tokenFor(String email) {
        if (appContext == null || email == null || !email.equals(prefs(appContext).getString("account", null)))
            return null;
        return "standin-" + email;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
