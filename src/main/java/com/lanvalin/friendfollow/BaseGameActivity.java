/*
 * Wraps one GoogleApiClient whose connection is Play Games sign-in. beginUserInitiatedSignIn
 * connects it and signOut disconnects it. The client reports back to this activity, which turns a
 * connection into onSignInSucceeded and a failure into onSignInFailed for the subclass. onCreate
 * must run before either call, since it builds the client. When the client connects, the
 * invitation carried in the connection hint is kept, so the subclass can read it through
 * getInvitationId once onSignInSucceeded fires.
 */
package com.lanvalin.friendfollow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

/**
 * Holds the one GoogleApiClient through which the player signs in to Play Games. Sign-in happens
 * only when the player asks for it, and its outcome arrives in onSignInSucceeded or onSignInFailed.
 */
public abstract class BaseGameActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient = null;
    private String invitationId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed as both the connection listener and the failure listener, so
        // onConnected and onConnectionFailed below receive the client's outcome.
        apiClient = new GoogleApiClient.Builder(this, this, this).build();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void beginUserInitiatedSignIn() {
        apiClient.connect();
    }

    public void signOut() {
        apiClient.disconnect();
    }

    /**
     * The id of the invitation handed in at sign-in, or null when there was none.
     */
    public String getInvitationId() {
        return invitationId;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Invitation invitation = null;
        if (connectionHint != null) {
            invitation = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
        }
        // Overwritten on every connection, so an id from an earlier sign-in never outlives a later
        // sign-in that has no invitation; it is set before onSignInSucceeded so the subclass
        // already sees it there.
        invitationId = invitation != null ? invitation.getInvitationId() : null;
        onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        onSignInFailed();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
