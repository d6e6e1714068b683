/*
 * Each test builds MainActivity through Robolectric, acts through Host's helpers, and checks the
 * map, views, dialogs and started intents that result. Friends come from receive rather than from
 * a room, so map behaviour is checked without signing in. State that must last, such as friends,
 * the camera and the my-location choice, is checked by calling start again, which builds a new
 * activity that reads what the first one stored. The static helpers at the end are shared with
 * RulesTest: openDetail taps an info window, detail runs DetailActivity on the request, and
 * giveBack returns its result.
 */
package com.lanvalin.friendfollow;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static com.lanvalin.friendfollow.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the map screen for one player: start, saved friends, menu, track length, the detail
 * screen, signing in and out.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void startShowsTheTerrainMapAndAsksForBothPermissions() {
        // Built without Host.start, so the permissions are not yet held and the activity must ask
        // for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertFalse(map.getUiSettings().isMapToolbarEnabled());
        assertTrue(shown(activity, R.id.btn_sign_in));

        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(prompt.requestedPermissions));
        // My-location stays off until the grant result arrives, and comes on once both permissions
        // are granted.
        assertFalse(map.isMyLocationEnabled());
        // Granted in the app first, so the app's permission state matches the result handed in
        // next.
        shadowOf(app()).grantPermissions(prompt.requestedPermissions);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void gpsOffAtStartOffersTheLocationSettings() {
        // The provider stays disabled for both starts below, so each one raises the
        // location-services dialog.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start().get();
        assertEquals(app().getString(R.string.str_location_services_disabled), shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity = start().get();
        // The negative button only dismisses the dialog: no settings screen is started.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedFriendsAndCameraComeBackAtStart() throws Exception {
        ActivityController<MainActivity> first = start();
        receive(first.get(), "p_ann", "Ann", 10, 20);
        // Two fixes for the same participant make one friend with a two-point track.
        receive(first.get(), "p_ann", "Ann", 10.01, 20);
        map(first.get()).moveCamera(CameraUpdateFactory.zoomTo(12));
        map(first.get()).moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(48.5, 2.25)));
        // Stopping the activity is what stores the friends and the camera; the next start reads
        // them back.
        first.pause().stop();

        GoogleMap map = map(start().get());
        assertEquals(48.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.25, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(12, map.getCameraPosition().zoom, 1e-6);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Ann", map.getMarkers().get(0).getTitle());
        // The marker keeps latitude 10, the first fix, while the track below holds both points.
        assertEquals(10, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        Polyline track = map.getPolylines().get(0);
        // Red is the first friend's colour.
        assertEquals(Color.RED, track.getColor());
        assertEquals(2, track.getPoints().size());
    }

    @Test
    public void myLocationMenuChecksOneChoiceAndKeepsIt() {
        MainActivity activity = start().get();
        // The menu is built by handing an empty MenuBuilder to onCreatePanelMenu, as the options
        // panel would.
        MenuBuilder menu = menu(activity);
        MenuItem on = menu.findItem(activity.ITEM_MY_LOCATION_ON);
        MenuItem off = menu.findItem(activity.ITEM_MY_LOCATION_OFF);
        assertTrue(on.isChecked());
        assertTrue(map(activity).isMyLocationEnabled());

        // Selecting the item through onMenuItemSelected runs the same path as a user's choice,
        // unchecking the other item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, off);
        assertTrue(off.isChecked());
        assertFalse(on.isChecked());
        assertFalse(map(activity).isMyLocationEnabled());

        // The choice outlives the activity: a fresh start still has "off" checked and my-location
        // disabled.
        MainActivity again = start().get();
        assertTrue(menu(again).findItem(again.ITEM_MY_LOCATION_OFF).isChecked());
        assertFalse(map(again).isMyLocationEnabled());
    }

    @Test
    public void aTapOnAFriendShowsTheTrackLength() throws Exception {
        MainActivity activity = start().get();
        // Two fixes 0.01 degrees of latitude apart on one meridian are about 1.11 km apart, which
        // is 1216 yards, so the snippet gives kilometres to one decimal and yards as a whole
        // number.
        receive(activity, "p_ann", "Ann", 0, 0);
        receive(activity, "p_ann", "Ann", 0.01, 0);
        GoogleMap map = map(activity);
        Marker ann = map.getMarkers().get(0);
        map.clickMarker(ann);
        assertEquals("Ann", text(activity, R.id.txt_popup_title));
        assertEquals("Length: 1.1 km 1216 yd", text(activity, R.id.txt_popup_snippet));
        // The loose tolerance of 0.02 only checks that the camera target is near the friend.
        assertEquals(0.01, map.getCameraPosition().target.latitude, 0.02);
        assertTrue(ann.isInfoWindowShown());
    }

    @Test
    public void theInfoWindowOpensTheDetailScreenWithThePosition() throws Exception {
        MainActivity activity = start().get();
        // -33.5 becomes 33° 30' 0" S and 151.25 becomes 151° 15' 0" E: the sign picks the
        // hemisphere letter, and the fraction is split into minutes and seconds.
        receive(activity, "p_ann", "Ann", -33.5, 151.25);
        Intent request = openDetail(activity);
        assertEquals("com.lanvalin.FRIENDFOLLOWDETAIL", request.getAction());
        // The action alone must resolve, through the manifest, to DetailActivity.
        assertEquals(DetailActivity.class.getName(),
                app().getPackageManager().resolveActivity(request, 0).activityInfo.name);

        DetailActivity detail = detail(request);
        assertEquals("Ann", ((EditText) detail.findViewById(R.id.edt_title)).getText().toString());
        assertEquals("33° 30' 0\" S", ((TextView) detail.findViewById(R.id.txv_latitude)).getText().toString());
        assertEquals("151° 15' 0\" E", ((TextView) detail.findViewById(R.id.txv_longitude)).getText().toString());
    }

    @Test
    public void saveOnTheDetailScreenRenamesTheFriend() throws Exception {
        MainActivity activity = start().get();
        receive(activity, "p_ann", "Ann", 1, 2);
        receive(activity, "p_ann", "Ann", 1.01, 2);
        Intent request = openDetail(activity);
        DetailActivity detail = detail(request);
        ((EditText) detail.findViewById(R.id.edt_title)).setText("Anna");
        detail.findViewById(R.id.btn_save).performClick();
        // Save only sets a result on the detail screen; MainActivity renames the marker once that
        // result is handed back.
        giveBack(activity, request, detail);

        assertEquals("Anna", map(activity).getMarkers().get(0).getTitle());
        // The popup that was open for the friend shows the new name too.
        assertEquals("Anna", text(activity, R.id.txt_popup_title));
        // The new name is stored, so a fresh start shows it.
        assertEquals("Anna", map(start().get()).getMarkers().get(0).getTitle());
    }

    @Test
    public void deleteOnTheDetailScreenRemovesTheFriend() throws Exception {
        MainActivity activity = start().get();
        receive(activity, "p_ann", "Ann", 1, 2);
        receive(activity, "p_ann", "Ann", 1.01, 2);
        receive(activity, "p_bob", "Bob", 3, 4);
        receive(activity, "p_bob", "Bob", 3.01, 4);
        // openDetail taps the first marker, which is Ann's, so Ann is the one deleted.
        Intent request = openDetail(activity);
        DetailActivity detail = detail(request);
        detail.findViewById(R.id.btn_delete).performClick();
        giveBack(activity, request, detail);

        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Bob", map.getMarkers().get(0).getTitle());
        assertEquals(1, map.getPolylines().size());
        // Bob keeps blue, the second friend's colour: deleting Ann does not recolour the remaining
        // track.
        assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());

        map = map(start().get());
        assertEquals("Bob", map.getMarkers().get(0).getTitle());
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void signInAsksToInviteOrWait() {
        MainActivity activity = start().get();
        signIn(activity, player("ann"));
        // Once the player is signed in, the sign-in button gives way to sign-out and the
        // invite-or-wait dialog opens.
        assertFalse(shown(activity, R.id.btn_sign_in));
        assertTrue(shown(activity, R.id.btn_sign_out));
        assertTrue(dialog().isShowing());
        assertEquals(app().getString(R.string.str_invite_wait), shadowOf(dialog()).getMessage());
    }

    @Test
    public void signOutShowsTheSignInButtonAgain() {
        MainActivity activity = start().get();
        signIn(activity, player("ann"));
        // Choosing to wait leaves the player signed in and outside a room, where sign-out is
        // offered.
        answer(AlertDialog.BUTTON_NEGATIVE);
        tap(activity, R.id.btn_sign_out);
        assertTrue(shown(activity, R.id.btn_sign_in));
        assertFalse(shown(activity, R.id.btn_sign_out));
        // Sign-out disconnects the client held by BaseGameActivity.
        assertFalse(activity.getApiClient().isConnected());
    }

    static MenuBuilder menu(MainActivity activity) {
        // No menu comes from the framework here, so onCreatePanelMenu fills a MenuBuilder built by
        // hand.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the first friend's marker, then its info window; returns the request it sent. */
    static Intent openDetail(MainActivity activity) {
        GoogleMap map = map(activity);
        map.clickMarker(map.getMarkers().get(0));
        ((View) activity.findViewById(R.id.txt_popup_title).getParent()).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Null when the tap started nothing, which RulesTest uses to check the states in which the
        // detail screen must not open.
        return request == null ? null : request.intent;
    }

    /** The host starts the detail screen for the request. */
    static DetailActivity detail(Intent request) {
        // A copy of the request, so the intent that giveBack later matches stays untouched.
        return Robolectric.buildActivity(DetailActivity.class, new Intent(request)).setup().get();
    }

    /** The host hands the detail screen's result back. */
    static void giveBack(MainActivity activity, Intent request, DetailActivity detail) {
        // Whatever the detail screen passed to setResult is handed to MainActivity against the
        // original request.
        shadowOf(activity).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
    }
}
