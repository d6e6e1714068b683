// Stand-in for Google Play services: a client that signs the device's first Google account in to
// Play Games. Its callbacks arrive on the main thread after the call returns.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient {

    /**
     * Has no onConnectionSuspended here, unlike the Play services interface.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks connectionCallbacks;
        private final OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                       OnConnectionFailedListener connectionFailedListener) {
            this.context = context.getApplicationContext();
            this.connectionCallbacks = connectionCallbacks;
            this.connectionFailedListener = connectionFailedListener;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private Account account = null;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        Games.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(builder.context).getAccountsByType("com.google");
                if (accounts.length == 0) {
                    builder.connectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    return;
                }
                account = accounts[0];
                builder.connectionCallbacks.onConnected(Games.signIn(GoogleApiClient.this));
            }
        });
    }

    /**
     * Signs the player out: it leaves its rooms and its invitation listener is dropped.
     */
    public void disconnect() {
        if (account != null) {
            Games.signOut(this);
            account = null;
        }
    }

    public boolean isConnected() {
        return account != null;
    }

    /**
     * The signed-in account, which is the Play Games player; null while not connected.
     */
    public Account getAccount() {
        return account;
    }
}
