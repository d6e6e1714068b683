// Stand-in for Google Play services: Play Games' real-time rooms, on the stand-in server. Rooms
// connect once every invited player has joined and enough auto-matched players are in; messages go
// from one participant's app to another's. Callbacks arrive on the main thread after the call
// returns.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {

    public static final int REAL_TIME_MESSAGE_FAILED = -1;

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final LinkedHashMap<String, Room> rooms = new LinkedHashMap<>();
    private final HashMap<String, Room> openInvitations = new HashMap<>();
    private int lastId = 0;

    /**
     * Play Games' own opponent picker; it answers with Multiplayer.EXTRA_PLAYERS and the auto-match
     * numbers.
     */
    public Intent getSelectOpponentsIntent(GoogleApiClient apiClient, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
    }

    /**
     * Play Games' own waiting room for the room.
     */
    public Intent getWaitingRoomIntent(GoogleApiClient apiClient, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM")
                .putExtra("room_id", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
    }

    /**
     * Asking for auto-match first looks for a room that takes auto-matched players in; otherwise a
     * new room is made and each invited player gets an invitation.
     */
    public void create(GoogleApiClient apiClient, final RoomConfig config) {
        Bundle criteria = config.getAutoMatchCriteria();
        Room room = null;
        if (criteria != null) {
            for (Room r : rooms.values()) {
                if (r.autoMatchSlots > 0 && !connectedIds(r, null).isEmpty()) {
                    room = r;
                    r.autoMatchSlots--;
                    r.autoMatchNeeded--;
                    break;
                }
            }
        }
        if (room == null) {
            room = new Room("room_" + ++lastId);
            rooms.put(room.getRoomId(), room);
            if (criteria != null) {
                room.autoMatchNeeded = criteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
                room.autoMatchSlots = criteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
            }
            for (String playerId : config.getInvitedPlayerIds()) {
                String invitationId = "invitation_" + ++lastId;
                openInvitations.put(invitationId, room);
                room.invitationsOpen++;
                Games.invite(playerId, new Invitation(invitationId));
            }
        }
        final Room created = room;
        Games.post(new Runnable() {
            @Override
            public void run() {
                config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, created);
            }
        });
        enter(room, Games.Players.currentPlayer(apiClient), config);
    }

    public void join(GoogleApiClient apiClient, final RoomConfig config) {
        final Room room = openInvitations.remove(config.getInvitationId());
        Games.post(new Runnable() {
            @Override
            public void run() {
                config.getRoomUpdateListener().onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
            }
        });
        room.invitationsOpen--;
        enter(room, Games.Players.currentPlayer(apiClient), config);
    }

    public void leave(GoogleApiClient apiClient, final RoomUpdateListener listener, final String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            leave(room, Games.Players.getCurrentPlayerId(apiClient));
        }
        if (listener != null) {
            Games.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
                }
            });
        }
    }

    /**
     * A player who signs out leaves every room.
     */
    public void leaveAll(String playerId) {
        for (Room room : rooms.values()) {
            leave(room, playerId);
        }
    }

    public int sendReliableMessage(GoogleApiClient apiClient, final ReliableMessageSentCallback callback,
                                   byte[] messageData, String roomId, final String recipientParticipantId) {
        String playerId = Games.Players.getCurrentPlayerId(apiClient);
        Participant sender = null;
        RoomConfig recipient = null;
        Room room = rooms.get(roomId);
        if (room == null) {
            return REAL_TIME_MESSAGE_FAILED;
        }
        for (Map.Entry<Participant, RoomConfig> member : room.members.entrySet()) {
            Participant p = member.getKey();
            if (p.isConnectedToRoom() && p.getPlayer().getPlayerId().equals(playerId)) {
                sender = p;
            }
            if (p.isConnectedToRoom() && p.getParticipantId().equals(recipientParticipantId)) {
                recipient = member.getValue();
            }
        }
        if (sender == null || recipient == null) {
            return REAL_TIME_MESSAGE_FAILED;
        }
        final int tokenId = ++lastId;
        final RealTimeMessage message = new RealTimeMessage(sender.getParticipantId(), messageData.clone());
        final RealTimeMessageReceivedListener receiver = recipient.getMessageReceivedListener();
        Games.post(new Runnable() {
            @Override
            public void run() {
                receiver.onRealTimeMessageReceived(message);
                callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, tokenId, recipientParticipantId);
            }
        });
        return tokenId;
    }

    /**
     * Seats the player. Once nobody more is awaited, every participant is told that the room is
     * connected and who its peers are; one who comes later is told the same, and the others only
     * of the newcomer.
     */
    private void enter(final Room room, Player player, RoomConfig config) {
        final Participant newcomer = new Participant("p_" + ++lastId, player);
        room.members.put(newcomer, config);
        if (room.invitationsOpen > 0 || room.autoMatchNeeded > 0) {
            return;
        }
        boolean wasConnected = room.connected;
        room.connected = true;
        for (Map.Entry<Participant, RoomConfig> member : room.members.entrySet()) {
            Participant p = member.getKey();
            if (!p.isConnectedToRoom()) {
                continue;
            }
            final boolean connecting = !wasConnected || p == newcomer;
            final List<String> peers = connecting ? connectedIds(room, p)
                    : Collections.singletonList(newcomer.getParticipantId());
            final RoomConfig c = member.getValue();
            Games.post(new Runnable() {
                @Override
                public void run() {
                    // Only onPeersConnected and onRoomConnected are sent here; Play Games also
                    // sends onConnectedToRoom, onPeerJoined and the other status calls as the room
                    // fills.
                    c.getRoomStatusUpdateListener().onPeersConnected(room, peers);
                    if (connecting) {
                        c.getRoomUpdateListener().onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                    }
                }
            });
        }
    }

    private static List<String> connectedIds(Room room, Participant except) {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant p : room.members.keySet()) {
            if (p.isConnectedToRoom() && p != except) {
                ids.add(p.getParticipantId());
            }
        }
        return ids;
    }

    /**
     * Leaving only marks the player's seats as not connected; the others get no onPeerLeft or
     * onPeersDisconnected, which Play Games would send.
     */
    private static void leave(Room room, String playerId) {
        for (Participant p : room.members.keySet()) {
            if (p.getPlayer().getPlayerId().equals(playerId)) {
                p.setConnectedToRoom(false);
            }
        }
    }
}
