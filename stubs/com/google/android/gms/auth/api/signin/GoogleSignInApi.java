// Stand-in for Google Sign-In (Auth.GoogleSignInApi). The device's Google account is the e-mail in
// the system property ACCOUNT_PROPERTY; with none set (the default) nobody can sign in. A silent
// sign-in answers with that account unless signOut was called since the last interactive sign-in
// (SignInActivity, started by the sign-in intent); nothing signs in by itself.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public class GoogleSignInApi {
    public static final String ACCOUNT_PROPERTY = "gms.signin.account";

    private static volatile boolean signedOut;

    /** The device account, or null when none is set. */
    public static String getDeviceAccount() {
        String email = System.getProperty(ACCOUNT_PROPERTY);
        return email == null || email.isEmpty() ? null : email;
    }

    /** The account signed in to this app, or null. */
    public String getSignedInAccount() {
        return signedOut ? null : getDeviceAccount();
    }

    /** What the sign-in screen does: answers with the device account, which is then signed in. */
    static boolean signInInteractively() {
        if (getDeviceAccount() == null) return false;
        signedOut = false;
        return true;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String email = getSignedInAccount();
        GoogleSignInOptions options = client.getSignInOptions();
        // The ID token here is a random UUID, not the signed token the real Google Sign-In
        // returns, so no server can verify it.
        String idToken = options != null && options.serverClientId != null ? UUID.randomUUID().toString() : null;
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(
                email == null ? null : new GoogleSignInAccount(email, idToken)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedOut = true;
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
