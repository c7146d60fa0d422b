// Stand-in for Google Play services' GoogleApiClient: connect() succeeds when the Google Sign-In
// stand-in has a signed-in account (GoogleSignInApi.ACCOUNT_PROPERTY, not signed out) and fails with
// SIGN_IN_REQUIRED otherwise; the callbacks arrive on the main looper. The Drive stand-in keeps the
// files of the account the client is connected with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final GoogleSignInOptions signInOptions;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile String account;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        signInOptions = builder.signInOptions;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    /** The e-mail of the account this client is connected with, null when not connected. */
    public String getAccountName() {
        return account;
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean isConnecting() {
        // Always false here because connect settles at once; the real client reports true until
        // its callbacks run.
        return false;
    }

    public void connect(int signInMode) {
        account = Auth.GoogleSignInApi.getSignedInAccount();
        final String connected = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected != null) {
                    for (ConnectionCallbacks c : callbacks) c.onConnected(null);
                } else {
                    for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        account = null;
    }

    public static class Builder {
        private final Context context;
        private GoogleSignInOptions signInOptions;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored in this stub; the real builder adds it to what the client connects
         * to.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            if (options instanceof GoogleSignInOptions) signInOptions = (GoogleSignInOptions) options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
