/*
 * Covers the branches behind the jobs. These are coordinate formatting on the detail screen, how
 * the track length picks its units and follows the locale, and which payloads a room message may
 * carry. They also cover which taps the sign-in state ignores, the colour cycle for friends, and
 * how a failed sign-in or a refused permission ends. The tests reuse MapScreenTest's detail
 * helpers, and length builds a new two-point friend on every call, so earlier friends never
 * interfere.
 */
package com.lanvalin.friendfollow;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Locale;

import static com.lanvalin.friendfollow.Host.*;
import static com.lanvalin.friendfollow.MapScreenTest.detail;
import static com.lanvalin.friendfollow.MapScreenTest.giveBack;
import static com.lanvalin.friendfollow.MapScreenTest.openDetail;
import static com.lanvalin.friendfollow.MapScreenTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void detailScreenNamesTheHemispheres() {
        Intent request = new Intent("com.lanvalin.FRIENDFOLLOWDETAIL")
                .putExtra("title", "Ann").putExtra("latitude", 12.5).putExtra("longitude", -0.7525);
        DetailActivity detail = detail(request);
        assertEquals("12° 30' 0\" N", ((TextView) detail.findViewById(R.id.txv_latitude)).getText().toString());
        assertEquals("0° 45' 9\" W", ((TextView) detail.findViewById(R.id.txv_longitude)).getText().toString());

        // With no extras the title is empty and both coordinates read zero, which is written with
        // S and W.
        detail = detail(new Intent("com.lanvalin.FRIENDFOLLOWDETAIL"));
        assertEquals("", ((EditText) detail.findViewById(R.id.edt_title)).getText().toString());
        assertEquals("0° 0' 0\" S", ((TextView) detail.findViewById(R.id.txv_latitude)).getText().toString());
        assertEquals("0° 0' 0\" W", ((TextView) detail.findViewById(R.id.txv_longitude)).getText().toString());
    }

    @Test
    public void trackLengthUnits() throws Exception {
        MainActivity activity = start().get();
        // Short tracks are given in metres and yards: 0.005° of latitude is about 556 m, or 608
        // yd. At 0.05° the text switches to kilometres with one decimal and to miles, 5.6 km and
        // 3.5 mi. At 0.2° the figures drop their decimals, giving 22 km and 14 mi.
        assertEquals("Length: 556 m 608 yd", length(activity, 0, 0, 0.005, 0));
        assertEquals("Length: 5.6 km 3.5 mi", length(activity, 0, 0, 0.05, 0));
        assertEquals("Length: 22 km 14 mi", length(activity, 0, 0, 0.2, 0));
        // Points on either side of the 180th meridian are 0.01° apart the short way, so the length
        // matches the 0.01° case rather than going round the globe.
        assertEquals("Length: 1.1 km 1216 yd", length(activity, 0, 179.995, 0, -179.995));
        Locale english = Locale.getDefault();
        try {
            // Under the German locale the decimal comma is used and only the metric part is shown;
            // the finally block restores the default locale for later tests.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("Length: 5,6 km", length(activity, 0, 0, 0.05, 0));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void aPayloadThatIsNotAMarkerIsDropped() throws Exception {
        MainActivity activity = start().get();
        // Neither the list nor the MyPoint counts: only the marker between them adds a friend, and
        // the later MyPoint at its position does not extend its one-point track.
        receive(activity, new ArrayList<String>());
        receive(activity, "p_ann", "Ann", 1, 2);
        receive(activity, new MyPoint(1, 2));
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void buttonsAndTapsThatTheGameStateIgnores() throws Exception {
        MainActivity alice = start().get();
        MainActivity bob = start().get();
        receive(alice, "p_ann", "Ann", 1, 2);
        // The request is kept so that a delete can be handed back later, while Alice is in a game.
        Intent request = openDetail(alice);
        DetailActivity detail = detail(request);

        receive(bob, "p_ann", "Ann", 1, 2);
        signIn(bob, player("bob"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Quit while only waiting changes nothing, and sign-out stays offered.
        tap(bob, R.id.btn_quit);
        assertTrue(shown(bob, R.id.btn_sign_out));
        // A signed-in player's info-window tap opens no detail screen.
        assertNull(openDetail(bob));
        bob = start().get();

        play(alice, bob);
        // Takes the waiting-room request out of the queue, so openDetail below sees only what its
        // own tap starts.
        shadowOf(alice).getNextStartedActivityForResult();
        tap(alice, R.id.btn_sign_out);
        // Sign-out is ignored during a game, so quit stays shown.
        assertTrue(shown(alice, R.id.btn_quit));
        assertNull(openDetail(alice));
        detail.findViewById(R.id.btn_delete).performClick();
        // A delete handed back during a game is ignored too, and Ann stays.
        giveBack(alice, request, detail);
        assertEquals("Ann", map(alice).getMarkers().get(0).getTitle());
    }

    @Test
    public void theFourthFriendTakesRedAgain() throws Exception {
        MainActivity activity = start().get();
        for (int friend = 0; friend < 4; friend++) {
            receive(activity, "p_" + friend, "Friend " + friend, friend, 0);
        }
        GoogleMap map = map(activity);
        // Colours cycle through red, blue and yellow, so the fourth friend takes red again; each
        // marker's hue follows its track's colour.
        int[] colours = {Color.RED, Color.BLUE, Color.YELLOW, Color.RED};
        float[] hues = {BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_BLUE,
                BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_RED};
        for (int friend = 0; friend < 4; friend++) {
            assertEquals(colours[friend], map.getPolylines().get(friend).getColor());
            assertEquals(hues[friend], map.getMarkers().get(friend).getIcon().getHue(), 0);
        }
    }

    @Test
    public void signInFailsWithoutAnAccountAndClosesWithAPermissionRefused() {
        MainActivity activity = start().get();
        // With no account on the device the connection fails, and sign-in stays offered.
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        tap(activity, R.id.btn_sign_in);
        assertTrue(shown(activity, R.id.btn_sign_in));
        assertFalse(activity.getApiClient().isConnected());

        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // One of the two permissions is refused; after that the activity is finishing, and a
        // sign-in tap leaves the client unconnected.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        signIn(activity, player("ann"));
        assertTrue(activity.isFinishing());
        assertFalse(activity.getApiClient().isConnected());
        assertTrue(shown(activity, R.id.btn_sign_in));
    }

    /** A new friend's two-point track; the text that a tap on its marker shows. */
    private static String length(MainActivity activity, double lat1, double lon1, double lat2, double lon2)
            throws Exception {
        // The id is built from the coordinates and the current locale, so each call, including the
        // German one, makes a new friend instead of extending an earlier one.
        String participant = "p_" + lat1 + lon1 + lat2 + lon2 + Locale.getDefault();
        receive(activity, participant, "Ann", lat1, lon1);
        receive(activity, participant, "Ann", lat2, lon2);
        GoogleMap map = map(activity);
        // The newest friend's marker is the last in the list.
        Marker marker = map.getMarkers().get(map.getMarkers().size() - 1);
        map.clickMarker(marker);
        return text(activity, R.id.txt_popup_snippet);
    }
}
