// Stand-in for Google Play services: a real-time room on the stand-in Play Games server.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class Room {
    private final String roomId;
    /** Each participant with the config, and so the listeners, it entered with. */
    final LinkedHashMap<Participant, RoomConfig> members = new LinkedHashMap<>();
    /** Invited players who have not joined yet. */
    int invitationsOpen = 0;
    /** Auto-matched players still needed before the room connects, and still taken in. */
    int autoMatchNeeded = 0;
    int autoMatchSlots = 0;
    boolean connected = false;

    Room(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(members.keySet());
    }
}
