/*
 * Stand-in for google-api-client-android's GoogleAccountCredential, whose tokens come from Play
 * services. It sends the token the sign-in stand-in (GoogleSignIn) gives the selected account
 * while that account is signed in; without one the Drive server answers 401.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        String token = GoogleSignIn.tokenFor(selectedAccount == null ? null : selectedAccount.name);
        if (token != null)
            request.getHeaders().setAuthorization("Bearer " + token);
    }
}
