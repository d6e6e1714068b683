// Stand-in for Google Play services: a player's seat in a real-time room.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public final class Participant {
    private final String participantId;
    private final Player player;
    /**
     * Starts true and changes only through setConnectedToRoom, which Play services' Participant
     * lacks; there the room's own state decides it.
     */
    private boolean connectedToRoom = true;

    public Participant(String participantId, Player player) {
        this.participantId = participantId;
        this.player = player;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isConnectedToRoom() {
        return connectedToRoom;
    }

    public void setConnectedToRoom(boolean connectedToRoom) {
        this.connectedToRoom = connectedToRoom;
    }
}
