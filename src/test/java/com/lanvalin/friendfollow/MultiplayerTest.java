/*
 * Two MainActivity instances in one test act as two phones sharing the app, its accounts and its
 * GPS provider, so a fix or a message from one arrives at the other. Most tests reach a game
 * through Host.play: Bob signs in and waits, Alice invites him, and he accepts. They then check
 * buttons, GPS listeners, maps and toasts, and what ends a room: quitting, leaving the waiting
 * room, or stopping the activity.
 */
package com.lanvalin.friendfollow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.lanvalin.friendfollow.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a game: two MainActivity instances are two players' phones on the stand-in Play
 * Games server, so what one sends really reaches the other.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    @Test
    public void invitingAFriendWhoAcceptsStartsTheGame() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        play(alice, bob);
        // Only the inviter is sent to the waiting room.
        assertEquals("com.google.android.gms.games.SHOW_WAITING_ROOM",
                shadowOf(alice).getNextStartedActivityForResult().intent.getAction());
        for (MainActivity player : new MainActivity[] {alice, bob}) {
            assertTrue(shown(player, R.id.btn_quit));
            assertTrue(shown(player, R.id.btn_message));
            assertFalse(shown(player, R.id.btn_sign_out));
            // A game keeps the screen on.
            assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
        // Each phone in the game listens to GPS, so there are two listeners.
        assertEquals(2, shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void playersAskingForAutoMatchShareARoom() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        for (MainActivity player : new MainActivity[] {alice, bob}) {
            signIn(player, player("player"));
            answer(AlertDialog.BUTTON_POSITIVE);
            // With nobody named and one auto-match slot each, the two requests are matched into
            // one room.
            pickOpponents(player, 1);
        }
        assertTrue(shown(alice, R.id.btn_message));
        assertTrue(shown(bob, R.id.btn_message));
    }

    @Test
    public void anInvitationTurnedDownJoinsNoRoom() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        String bobId = signIn(bob, player("bob"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        invite(alice, bobId);
        // Bob's phone now asks whether to accept; the negative answer declines.
        assertEquals(app().getString(R.string.str_accept), shadowOf(dialog()).getMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(bob, R.id.btn_sign_out));
        assertFalse(shown(bob, R.id.btn_quit));
        assertFalse(shown(alice, R.id.btn_quit));
    }

    @Test
    public void signingInWithAnInvitationPendingJoinsAtOnce() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        String bobId = player("bob");
        // Bob has not signed in yet, so the invitation waits for him.
        invite(alice, bobId);
        AlertDialog lastDialog = dialog();

        // Bob signs in with the invitation in the connection hint and joins without any dialog, so
        // the latest dialog is still the earlier one.
        signIn(bob, bobId);
        assertSame(lastDialog, dialog());
        assertTrue(shown(bob, R.id.btn_quit));
        assertTrue(shown(bob, R.id.btn_message));
        assertTrue(shown(alice, R.id.btn_message));
    }

    @Test
    public void quittingAnInvitationBeforeItsRoomConnects() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        String bobId = player("bob");
        invite(alice, bobId);
        account(bobId);
        // Clicked without idling, so nothing queued has run yet.
        bob.findViewById(R.id.btn_sign_in).performClick();
        // Signed in and joining, but the room has not connected yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Quit in that in-between state still returns Bob to being signed in with sign-out
        // offered.
        bob.findViewById(R.id.btn_quit).performClick();
        assertTrue(shown(bob, R.id.btn_sign_out));
    }

    @Test
    public void eachFixGoesToTheOthersThenGpsPausesFiveSeconds() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        play(alice, bob);
        GoogleMap bobsMap = map(bob);
        // One fix reaches both phones and each sends it to the other, so Bob's map gains a marker
        // for Alice, titled with her Play Games display name.
        fix(45, 6);
        assertEquals(1, bobsMap.getMarkers().size());
        Marker friend = bobsMap.getMarkers().get(0);
        assertEquals(Games.Players.currentPlayer(alice.getApiClient()).getDisplayName(), friend.getTitle());
        assertEquals(45, friend.getPosition().latitude, 1e-9);

        // This fix comes within five seconds of the last one, so it is not passed on, and Bob's
        // track stays at one point.
        fix(45.001, 6);
        assertEquals(1, bobsMap.getPolylines().get(0).getPoints().size());
        // Advancing the main looper's clock by five seconds ends the pause, so the next fix gets
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(45.002, 6);
        assertEquals(2, bobsMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void receivedFixesExtendTheFriendsTrackAndAreSaved() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        play(alice, bob);
        fix(45, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(45.001, 6);
        GoogleMap bobsMap = map(bob);
        assertEquals(1, bobsMap.getMarkers().size());
        assertEquals(1, bobsMap.getPolylines().size());
        // Alice is Bob's first friend, so her track is red.
        assertEquals(Color.RED, bobsMap.getPolylines().get(0).getColor());
        assertEquals(2, bobsMap.getPolylines().get(0).getPoints().size());

        // The received friend is saved: a new activity shows the same marker and the same
        // two-point track.
        GoogleMap restarted = map(start().get());
        assertEquals(1, restarted.getMarkers().size());
        assertEquals(2, restarted.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void aTextMessageShowsOnTheOtherPhone() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        play(alice, bob);
        tap(alice, R.id.btn_message);
        ((EditText) dialog().findViewById(R.id.edt_message)).setText("Meet at the hut");
        answer(AlertDialog.BUTTON_POSITIVE);
        // A sent message is shown as a toast with the typed text.
        assertEquals("Meet at the hut", ShadowToast.getTextOfLatestToast());

        tap(alice, R.id.btn_message);
        ((EditText) dialog().findViewById(R.id.edt_message)).setText("Never sent");
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling sends nothing, so the count stays at the one toast from before.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void quitLeavesTheRoom() {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        play(alice, bob);
        tap(alice, R.id.btn_quit);
        assertTrue(shown(alice, R.id.btn_sign_out));
        assertFalse(shown(alice, R.id.btn_quit));
        assertFalse(shown(alice, R.id.btn_message));
        // After Alice quits, no fix passes between the phones in either direction.
        fix(45, 6);
        assertTrue(map(alice).getMarkers().isEmpty());
        assertTrue(map(bob).getMarkers().isEmpty());
    }

    @Test
    public void aWaitingRoomCancelledOrLeftLeavesTheRoom() {
        // Each pass uses new phones and a new Bob, so the two results are checked independently.
        for (int result : new int[] {Activity.RESULT_CANCELED, GamesActivityResultCodes.RESULT_LEFT_ROOM}) {
            MainActivity alice = start().get();
            MainActivity bob = start().get();
            String bobId = player("bob");
            invite(alice, bobId);
            Intent waitingRoom = shadowOf(alice).getNextStartedActivityForResult().intent;
            // The waiting room ending with this result makes Alice leave the room before Bob has
            // joined.
            shadowOf(alice).receiveResult(waitingRoom, result, null);
            idle();

            signIn(bob, bobId);
            // Bob still joins through the pending invitation, but Alice is no longer in a game.
            assertTrue(shown(bob, R.id.btn_message));
            assertFalse(shown(alice, R.id.btn_quit));
        }
    }

    @Test
    public void leavingTheAppStopsGpsLeavesTheRoomAndSignsOut() {
        ActivityController<MainActivity> alice = start();
        MainActivity bob = start().get();
        play(alice.get(), bob);
        // Stopping Alice's activity removes her GPS listener, leaves the room, signs her out and
        // saves the camera, as the stored zoom key shows.
        alice.pause().stop();
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shown(alice.get(), R.id.btn_sign_in));
        assertFalse(alice.get().getApiClient().isConnected());
        assertTrue(alice.get().getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE)
                .contains("com.lanvalin.friendfollow.zoom"));
        fix(45, 6);
        // Bob's own listener still gets the fix, but with Alice out of the room no friend marker
        // reaches his map.
        assertTrue(map(bob).getMarkers().isEmpty());
    }
}
