// Stand-in for Google Play services: Play Games' server, one for the whole process as the real one
// is for all phones. It knows the signed-in players and their invitation listeners, and hands out
// the invitations that found no listener at the player's next sign-in. Callbacks arrive on the
// main thread after the call returns.
package com.google.android.gms.games;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.HashMap;

public final class Games {

    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    private static final HashMap<String, OnInvitationReceivedListener> invitationListeners = new HashMap<>();
    private static final HashMap<String, Invitation> waitingInvitations = new HashMap<>();

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient apiClient) {
            // The player ID is the account name in this stub; Play Games gives players IDs of its
            // own.
            return apiClient.getAccount().name;
        }

        /**
         * The signed-in player, named after its account up to the '@'.
         */
        public static Player currentPlayer(GoogleApiClient apiClient) {
            String id = getCurrentPlayerId(apiClient);
            return new Player(id, id.split("@")[0]);
        }
    }

    public static final class Invitations {
        public static void registerInvitationListener(GoogleApiClient apiClient, OnInvitationReceivedListener listener) {
            invitationListeners.put(Players.getCurrentPlayerId(apiClient), listener);
        }
    }

    /**
     * The connection hint of a sign-in: the invitation that waits for this player, if any.
     */
    public static Bundle signIn(GoogleApiClient apiClient) {
        Invitation invitation = waitingInvitations.remove(Players.getCurrentPlayerId(apiClient));
        if (invitation == null) {
            return null;
        }
        Bundle connectionHint = new Bundle();
        connectionHint.putParcelable(Multiplayer.EXTRA_INVITATION, invitation);
        return connectionHint;
    }

    public static void signOut(GoogleApiClient apiClient) {
        String playerId = Players.getCurrentPlayerId(apiClient);
        invitationListeners.remove(playerId);
        RealTimeMultiplayer.leaveAll(playerId);
    }

    /**
     * Hands the invitation to the player's listener, or keeps it for the player's next sign-in.
     */
    public static void invite(String playerId, final Invitation invitation) {
        final OnInvitationReceivedListener listener = invitationListeners.get(playerId);
        if (listener == null) {
            // Only one waiting invitation per player is kept here, and a later one replaces it,
            // whereas Play Games keeps each pending invitation.
            waitingInvitations.put(playerId, invitation);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInvitationReceived(invitation);
            }
        });
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
