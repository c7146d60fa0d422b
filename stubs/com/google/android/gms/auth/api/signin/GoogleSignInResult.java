// Stand-in for Google Sign-In's GoogleSignInResult: the account of a sign-in, or none.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        // Every failure gets the same fixed code, whatever its cause, unlike the Sign-In SDK,
        // whose result carries the status the sign-in actually ended with.
        return account != null ? Status.SUCCESS : new Status(4);
    }
}
