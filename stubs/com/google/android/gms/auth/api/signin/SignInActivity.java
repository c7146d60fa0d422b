// Stand-in for Google Sign-In's sign-in screen: answers at once, RESULT_OK with the device account
// (GoogleSignInApi.ACCOUNT_PROPERTY) signed in, or RESULT_CANCELED when there is none.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No data Intent is set here; the real sign-in screen returns the account in one.
        setResult(GoogleSignInApi.signInInteractively() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
