/*
 * Stand-in for Play services' sign-in client (see GoogleSignIn). Sign-in opens the platform's
 * account chooser; sign-out and revoke forget the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove("account").apply();
        return Tasks.forResult(null);
    }

    // Revoking also withdraws the token, which signing out does here as well.
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
