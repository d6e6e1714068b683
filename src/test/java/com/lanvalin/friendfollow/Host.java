/*
 * Drives MainActivity from outside, the way the framework and the user would, for the test
 * classes. start builds a launched activity with its permissions held, and tap and answer click
 * and then drain the main looper. account, signIn, pickOpponents, invite and play chain those
 * steps into Play Games flows. fix feeds a GPS location to every registered listener, and receive
 * serializes a payload into the message listener that a room would call. Each action idles
 * afterwards, so callers can assert at once.
 */
package com.lanvalin.friendfollow;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host and the user in the tests: starts MainActivity as the launcher does,
 * taps, answers dialogs and Play Games' screens, and sets the device's account and GPS.
 */
final class Host {
    /** The stand-in Play Games server lives for the whole run, so every test's players are new. */
    private static int lastPlayer = 0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper, so callbacks posted by clicks, results and
        // fixes have landed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with both permissions already held. */
    static ActivityController<MainActivity> start() {
        // Granted before the activity is built, so setup already finds both permissions held.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() carries the activity through create, start and resume, so the returned
        // controller holds a visible, running MainActivity.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static GoogleMap map(MainActivity activity) {
        // A one-element array because the anonymous callback can only capture effectively final
        // locals; it still holds null if the map never became ready during idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // getMapAsync delivers through the looper, so the array is filled in only after this.
        idle();
        return map[0];
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    static AlertDialog dialog() {
        // Always the most recent dialog shown anywhere in the app, which is why answer acts on
        // whichever dialog came last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** A new player's id, the name of its Google account. */
    static String player(String name) {
        // Pre-increment, so the first call with "alice" gives an id starting "alice-1", the next
        // "alice-2", and so on.
        return name + "-" + ++lastPlayer + "@example.com";
    }

    /** Makes the player's Google account the device's only one. */
    static void account(String playerId) {
        AccountManager accounts = AccountManager.get(app());
        // Cleared first, so the new account is the only one the client can pick.
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAccount(new Account(playerId, "com.google"));
    }

    /** Makes the player's Google account the device's only one, and taps Sign in. */
    static String signIn(MainActivity activity, String playerId) {
        account(playerId);
        tap(activity, R.id.btn_sign_in);
        return playerId;
    }

    /** Answers the opponent picker that Invite opened: the chosen players, and how many to auto-match. */
    static void pickOpponents(MainActivity activity, int autoMatch, String... playerIds) {
        // Takes the picker that Invite started for result and answers it with RESULT_OK; minimum
        // and maximum auto-match are both set to autoMatch, so 0 invites only the named players.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Multiplayer.EXTRA_PLAYERS, new ArrayList<>(Arrays.asList(playerIds)))
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, autoMatch)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, autoMatch));
        idle();
    }

    /** Alice signs in, taps Invite and picks Bob in the opponent picker. */
    static void invite(MainActivity alice, String bobId) {
        signIn(alice, player("alice"));
        // After sign-in MainActivity asks whether to invite or wait; the positive button invites.
        answer(AlertDialog.BUTTON_POSITIVE);
        pickOpponents(alice, 0, bobId);
    }

    /** Bob waits for an invitation, Alice invites him and he accepts: both are then playing. */
    static void play(MainActivity alice, MainActivity bob) {
        String bobId = signIn(bob, player("bob"));
        // The negative button on the invite-or-wait dialog makes Bob wait.
        answer(AlertDialog.BUTTON_NEGATIVE);
        invite(alice, bobId);
        // This positive answer goes to the latest dialog, Bob's invitation prompt raised by
        // Alice's pick, so Bob accepts.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    static LocationManager gps() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix, delivered to whatever listens. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock stamp and the elapsed-realtime stamp are set to the present, so the
        // fix carries the current moment on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to every listener registered for GPS, so with two MainActivity instances
        // running, one fix reaches both.
        shadowOf(gps()).simulateLocation(location);
        idle();
    }

    /** A friend's fix as it arrives in a room, handed to the app's own message listener. */
    static void receive(MainActivity activity, String participantId, String name, double latitude, double longitude)
            throws IOException {
        MyMarker marker = new MyMarker(name, latitude, longitude, 0);
        // The participant id keeps friends apart: two receives with the same id extend one
        // friend's track, while a new id adds a friend.
        marker.setParticipantId(participantId);
        receive(activity, marker);
    }

    static void receive(MainActivity activity, Object payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(payload);
        // Closing flushes the stream, so toByteArray holds the whole serialized object.
        out.close();
        // Builds the app's own room config only to reach the message listener it attaches, then
        // calls that listener with the serialized bytes as a room would.
        activity.makeBasicRoomConfigBuilder().build().getMessageReceivedListener()
                .onRealTimeMessageReceived(new RealTimeMessage("sender", bytes.toByteArray()));
        idle();
    }
}
