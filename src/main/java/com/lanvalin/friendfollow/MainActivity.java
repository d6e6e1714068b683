/*
 * Shows friends' GPS tracks on a map and shares this device's own position with other players in a
 * real-time multiplayer room. onCreate waits for the map, restores the last camera position and
 * the saved tracks from two private files, wires the buttons and map listeners, then asks for
 * permissions; finishInitialization moves gameState from STARTING to SIGNEDOUT. After sign-in the
 * user either invites opponents or waits for an invitation, and the listeners built by
 * makeBasicRoomConfigBuilder record the room and start GPS. Each location fix pauses GPS, sends a
 * serialized MyMarker to the other connected participants, and a timer restarts GPS after
 * TIMER_PERIOD milliseconds. Received markers extend friendMyMarkers, friendTracks and
 * friendPolylines, three lists that are walked together with iterators and must stay aligned by
 * index.
 */
package com.lanvalin.friendfollow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The sign-in calls and hooks used here (beginUserInitiatedSignIn, signOut, getApiClient,
 * getInvitationId, onSignInSucceeded, onSignInFailed) come from BaseGameActivity. gameState moves
 * STARTING, then SIGNEDOUT once initialization finishes, then SIGNEDIN after sign-in, then PLAYING
 * after joining or connecting to a room.
 */
public class MainActivity extends BaseGameActivity {

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private GoogleMap map = null;
    /**
     * Entry i of friendMyMarkers, friendTracks and friendPolylines all describe the same friend,
     * so any add or remove must touch all three at the same position. A MyMarker's map marker id
     * is the link from a clicked map Marker back to that entry.
     */
    private ArrayList<MyMarker> friendMyMarkers = new ArrayList<>();
    /**
     * Map markers for friends, added in the same order as friendMyMarkers but removed by object
     * rather than by index.
     */
    private ArrayList<Marker> friendMarkers = new ArrayList<>();
    /**
     * One list of points per friend, in arrival order; the first point of each list is where that
     * friend's marker sits.
     */
    private ArrayList<ArrayList<MyPoint>> friendTracks = new ArrayList<>();
    /**
     * Drawn track for each friend; a polyline is replaced as a whole whenever its track grows,
     * keeping its slot in the list.
     */
    private ArrayList<Polyline> friendPolylines = new ArrayList<>();
    /**
     * The marker whose info window was last clicked; onActivityResult uses it to decide which
     * friend a save or delete from the details screen applies to.
     */
    private Marker currentMarker = null;
    private Button signOutButton = null;
    private Button quitButton = null;
    private Button messageButton = null;
    private SignInButton signInButton = null;
    /**
     * Only the restore loop in onCreate uses this, building one set of options per stored track.
     */
    private PolylineOptions currentPolylineOptions = null;
    /**
     * Both dialogs are kept in fields so that their own button handlers can cancel them after
     * acting.
     */
    private AlertDialog inviteWaitAlertDialog;
    private AlertDialog invitationAlertDialog;
    private Context context = this;
    /**
     * Filled from getInvitationId at sign-in and overwritten with the id of any invitation
     * received later; the accept button reads it from here.
     */
    private String invitationId = "";
    /**
     * Null until a room listener sets it; onRoomCreated, onRoomConnected and onPeersConnected each
     * replace it with the latest snapshot, whose participants list the senders walk.
     */
    private Room room = null;

    /**
     * The states are compared only for equality, so their values carry no order.
     */
    private final int GAME_STATE_STARTING = 0;
    private final int GAME_STATE_SIGNEDOUT = 1;
    private final int GAME_STATE_SIGNEDIN = 2;
    private final int GAME_STATE_PLAYING = 4;
    private int gameState = GAME_STATE_STARTING;
    /**
     * Stops a second tap on the Wait button from registering another invitation listener before
     * the first invitation arrives.
     */
    private boolean isWaitingForInvite = false;
    /**
     * Replaced on every makeBasicRoomConfigBuilder call, so quitGame leaves the room with
     * whichever listener was built last.
     */
    private RoomUpdateListener rul = null;
    /**
     * Set each time the message dialog opens; the Send handler reads the typed text from it.
     */
    private View promptsView = null;

    private final int OFF = 0;
    private final int TRACKING = 1;
    /**
     * TRACKING only while turnGPSOn's request is in effect; signApplicationOut and onStop check it
     * before calling turnGPSOff.
     */
    private int GPSState = OFF;

    /**
     * The details screen, the opponent picker and the waiting room all report back through
     * onActivityResult, which switches on these codes.
     */
    private final int REQUEST_CODE_DETAIL = 0;
    private final int REQUEST_CODE_GET_OPPONENTS = 1;
    private final int REQUEST_CODE_WAITING_ROOM = 2;
    /**
     * Result codes the details screen returns to onActivityResult: delete the friend, or save a
     * new title carried in the "title" extra.
     */
    public final int RESULT_CODE_DELETE = 1000;
    public final int RESULT_CODE_SAVE = 1001;
    /**
     * Milliseconds between turning GPS off after a fix and turning it back on, used as both
     * duration and tick interval of the timer.
     */
    private final int TIMER_PERIOD = 5000;
    private LocationCountDownTimer locationCountDownTimer = null;
    private final boolean DITHERING = false;
    /**
     * Mirrors the stored "mylocation" preference, which defaults to true when it has never been
     * written.
     */
    private boolean myLocation = false;
    /**
     * Shares its value with REQUEST_CODE_DETAIL, which is harmless because permission results
     * arrive in onRequestPermissionsResult, not onActivityResult.
     */
    private final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION_AND_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * onSignInSucceeded refuses to continue and closes the activity while this is false.
     */
    private boolean permissionsGranted = false;

    /**
     * Menu group, item and order ids. GROUP_MY_LOCATION holds the My location On/Off pair, which
     * onCreateOptionsMenu makes exclusively checkable.
     */
    final int GROUP_MAIN           = 0x00;
    final int GROUP_MY_LOCATION    = 0x01;
    final int ITEM_MY_LOCATION     = 0x00;
    final int ITEM_MY_LOCATION_ON  = 0x01;
    final int ITEM_MY_LOCATION_OFF = 0x02;
    final int ORDER_FIRST          = 0x00;
    final int ORDER_SECOND         = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Nearly all setup runs inside the map callback below, so every listener registered there
        // can rely on map being non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lock the orientation to the one the screen currently has
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        // With metrics of 1080 by 1920 the width is smaller and the screen locks to portrait; a
        // square screen takes the else branch and locks to landscape.
        if (dm.widthPixels < dm.heightPixels)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Ensure latest version of Google Play Services is available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // A result other than SUCCESS that cannot be resolved by the user shows nothing, and setup
        // continues regardless.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0).show();
            }
        }

        // Find the map, check for displayed tracks, check whether GPS is enabled,
        // and set up listeners
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // onStop reads map only when gameState is no longer STARTING, and gameState leaves
        // STARTING only through finishInitialization, which runs from inside this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Set up the map
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                // Get the camera position of the previous entry into the app
                //Prepare to use the SharedPreferences
                SharedPreferences prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
                // A stored latitude of exactly 0 is read the same as no stored value, in which
                // case the camera is left where the map places it.
                float la = prefs.getFloat("com.lanvalin.friendfollow.latitude", 0);
                if (la != 0) {
                    float lo = prefs.getFloat("com.lanvalin.friendfollow.longitude", 0);
                    LatLng lalo = new LatLng(la, lo);
                    // When no zoom was stored the midpoint of the zoom range is used; for example
                    // a range of 2 to 21 gives 19 / 2 = 9.5.
                    float defaultZoom = (map.getMaxZoomLevel() - map.getMinZoomLevel()) / 2;
                    float zoom = prefs.getFloat("com.lanvalin.friendfollow.zoom", defaultZoom);
                    // Zoom is applied before the camera is centred on the stored point.
                    CameraUpdate cu = CameraUpdateFactory.zoomTo(zoom);
                    map.moveCamera(cu);
                    CameraUpdate center = CameraUpdateFactory.newLatLng(lalo);
                    map.moveCamera(center);
                }

                // The adapter shows the marker's title and snippet; the snippet is filled with the
                // track length when a marker is clicked.
                map.setInfoWindowAdapter(new MyInfoWindowAdapter());
                map.getUiSettings().setMapToolbarEnabled(false);

                // Only the tracks file is checked, and the markers file is loaded alongside it;
                // the restore loop expects both files to hold the same number of entries in the
                // same order.
                File file = getFileStreamPath("friendtracks.arr");
                if (file.exists()) {

                    loadFriendMyMarkers();
                    loadFriendTracks();

                    // The marker iterator advances once per track, pairing the n-th stored track
                    // with the n-th stored marker.
                    Iterator<MyMarker> i = friendMyMarkers.iterator();
                    for (ArrayList<MyPoint> ml : friendTracks) {
                        MyMarker mm = i.next();
                        currentPolylineOptions = new PolylineOptions();
                        currentPolylineOptions.color(mm.getPolylineColor());
                        currentPolylineOptions.width(4f);
                        boolean isFirst = true;
                        for (MyPoint mp : ml) {
                            LatLng ll = new LatLng(mp.getLat(), mp.getLon());
                            // Only the first point of a track gets a map marker. The new marker's
                            // id is stored in the MyMarker because ids are assigned by this map
                            // and do not survive from an earlier run.
                            if (isFirst) {
                                Marker m = addMapMarker(ll, mm.getTitle(), null,
                                        BitmapDescriptorFactory.defaultMarker(mm.getMarkerColor()));
                                mm.setMapMarkerId(m.getId());
                                isFirst = false;
                                friendMarkers.add(m);
                            }
                            currentPolylineOptions.add(ll);
                        }
                        // The polyline is added after all of the track's points are collected, and
                        // its slot in friendPolylines matches the track's slot in friendTracks.
                        Polyline p = map.addPolyline(currentPolylineOptions);
                        friendPolylines.add(p);
                    }
                }

                // Get a reference to the location manager
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Check whether the GPS service is on or off
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    dialogBuilder.setTitle(getString(R.string.str_location_services_disabled));
                    dialogBuilder.setMessage(getString(R.string.str_enable_gps));
                    dialogBuilder.setPositiveButton(getString(R.string.str_enable), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            // Launch Location Settings
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MainActivity.this.startActivity(i);
                        }
                    });
                    dialogBuilder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dialogBuilder.create().show();
                }

                // One listener instance is kept so that turnGPSOff removes exactly the listener
                // turnGPSOn registered.
                locationListener = new MyLocationListener();

                signInButton = (SignInButton) findViewById(R.id.btn_sign_in);
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        beginUserInitiatedSignIn();
                    }
                });

                signOutButton = (Button) findViewById(R.id.btn_sign_out);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Signing out is accepted only in SIGNEDIN; while PLAYING the user must
                        // quit the game first.
                        switch (gameState) {
                            case GAME_STATE_SIGNEDIN :
                                signApplicationOut();
                                break;
                        }
                    }
                });

                quitButton = (Button) findViewById(R.id.btn_quit);
                quitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Quitting acts only in PLAYING and returns the activity to SIGNEDIN.
                        switch (gameState) {
                            case GAME_STATE_PLAYING :
                                quitGame();
                                break;
                        }
                    }
                });

                messageButton = (Button) findViewById(R.id.btn_message);
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        LayoutInflater li = LayoutInflater.from(context);
                        // The view is stored in promptsView so that the Send handler, which runs
                        // later, can read the edit text from it.
                        promptsView = li.inflate(R.layout.message, null);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setView(promptsView);
                        alertDialogBuilder
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.str_send), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        EditText et = (EditText) promptsView.findViewById(R.id.edt_message);
                                        // Make a marker just intended to transmit the message
                                        MyMarker mm = new MyMarker(getString(R.string.str_marker), 0, 0,0);
                                        mm.setMessage(et.getText().toString());
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        ObjectOutputStream oos;
                                        // If the object stream cannot be created the dialog closes
                                        // without sending anything.
                                        try {
                                            oos = new ObjectOutputStream(baos);
                                        } catch (IOException e) {
                                            return;
                                        }

                                        try {
                                            oos.writeObject(mm);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        byte[] ba = baos.toByteArray();

                                        // Delivery results are not checked.
                                        RealTimeMultiplayer.ReliableMessageSentCallback rmsc
                                                = new RealTimeMultiplayer.ReliableMessageSentCallback() {
                                            @Override
                                            public void onRealTimeMessageSent(int statusCode,
                                                                              int tokenId,
                                                                              String recipientParticipantId) {}
                                        };

                                        // Send reliable message
                                        String t = Games.Players.getCurrentPlayerId(getApiClient());
                                        // room is used without a null check; this button is made
                                        // visible in onRoomConnected, after room has been set.
                                        for (Participant p : room.getParticipants()) {
                                            String s = p.getPlayer().getPlayerId();
                                            if (p.isConnectedToRoom() && !s.equals(t)) {
                                                Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(),
                                                        rmsc, ba, room.getRoomId(), p.getParticipantId());
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // The track iterator advances on every marker, matched or not, so the two
                        // walks stay in step until the clicked marker's friend is found.
                        Iterator<ArrayList<MyPoint>> i = friendTracks.iterator();
                        for (MyMarker mm : friendMyMarkers) {
                            ArrayList<MyPoint> pl = i.next();
                            if (!mm.getMapMarkerId().equals(marker.getId()))
                                continue;
                            else {
                                // findTrackLength needs at least one point; a friend entry always
                                // starts with one point when created here.
                                double meters = findTrackLength(pl);
                                String s = getString(R.string.str_length);
                                // Distances under 1000 m show whole metres, such as ": 850 ";
                                // under 10000 m one decimal of kilometres, such as 4321 m giving
                                // ": 4.3 "; from there whole kilometres, such as 12400 m giving ":
                                // 12 ".
                                if (meters < 1000) {
                                    s += String.format(Locale.getDefault(),": %.0f ", meters);
                                    s += getString(R.string.str_meters);
                                } else {
                                    if (meters < 10000) {
                                        s += String.format(Locale.getDefault(),": %.1f ", meters / 1000);
                                        s += getString(R.string.str_kilometers);
                                    } else {
                                        s += String.format(Locale.getDefault(),": %.0f ", meters / 1000);
                                        s += getString(R.string.str_kilometers);
                                    }
                                }

                                // Put imperial units in the snippet if the language is English
                                if (Locale.getDefault().getLanguage().equals("en")) {
                                    // 850 m is 929.6 yd and shows " 930 yd"; 4321 m is 4725.5 yd,
                                    // which passes 1760 and shows 4725.5 / 1760 as " 2.7 mi";
                                    // 17600 yd or more shows whole miles.
                                    double yd = meters * 1.09361;
                                    String s2;
                                    if (yd < 1760) {
                                        s2 = String.format(Locale.getDefault(), " %.0f yd", yd);
                                    } else {
                                        if (yd < 17600) {
                                            s2 = String.format(Locale.getDefault(), " %.1f mi", yd / 1760);
                                        } else {
                                            s2 = String.format(Locale.getDefault(), " %.0f mi", yd / 1760);
                                        }
                                    }
                                    s += s2;
                                }

                                // Setting the snippet before showInfoWindow lets the adapter
                                // render the length text.
                                marker.setSnippet(s);
                                marker.showInfoWindow();
                                break;
                            }
                        }

                        // Returning false lets the map also run its default marker-click handling.
                        return false;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        // The details screen is opened only when not signed in, so tracks cannot
                        // be renamed or deleted during a game.
                        if ((gameState == GAME_STATE_SIGNEDIN) || (gameState == GAME_STATE_PLAYING)) {
                            return;
                        }

                        // Kept so that onActivityResult knows which friend the returned save or
                        // delete applies to.
                        currentMarker = marker;

                        // The details screen is started through an implicit action, given the
                        // marker's title and position as extras.
                        Intent i = new Intent("com.lanvalin.FRIENDFOLLOWDETAIL");
                        Bundle extras = new Bundle();
                        extras.putString("title", marker.getTitle());
                        extras.putDouble("latitude", marker.getPosition().latitude);
                        extras.putDouble("longitude", marker.getPosition().longitude);
                        i.putExtras(extras);
                        startActivityForResult(i, REQUEST_CODE_DETAIL);
                    }
                });

                // Only the permissions not yet granted are collected, so the list holds zero, one
                // or two entries.
                ArrayList<String> permissionsArrayList = new ArrayList<>();
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionsArrayList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsArrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // With nothing missing, initialization finishes at once; otherwise it waits for
                // onRequestPermissionsResult. Each case copies the list into an array of exactly
                // its size.
                switch (permissionsArrayList.size()) {
                    case 0 :
                        permissionsGranted = true;
                        finishInitialization();
                        break;
                    case 1 : {
                        String[] singlePermission = new String[1];
                        singlePermission[0] = permissionsArrayList.get(0);
                        ActivityCompat.requestPermissions(MainActivity.this,
                                singlePermission,
                                REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION_AND_WRITE_EXTERNAL_STORAGE);
                        break;
                    }
                    case 2 : {
                        String[] bothPermissions = new String[2];
                        bothPermissions[0] = permissionsArrayList.get(0);
                        bothPermissions[1] = permissionsArrayList.get(1);
                        ActivityCompat.requestPermissions(MainActivity.this,
                                bothPermissions,
                                REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION_AND_WRITE_EXTERNAL_STORAGE);
                        break;
                    }
                }
            }
        });
    }

    private void finishInitialization() {

        // Called either straight from the map callback or after permissions are granted, so map is
        // already set when this runs.
        SharedPreferences prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
        myLocation = prefs.getBoolean("com.lanvalin.friendfollow.mylocation", true);
        // The my-location layer is switched on only when both the preference and the location
        // permission allow it.
        if (myLocation && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(myLocation);
        }
        // Leaving STARTING here is what allows onStop to save the camera position and sign out.
        gameState = GAME_STATE_SIGNEDOUT;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

        // Any denied permission leaves permissionsGranted false and gameState at STARTING, which
        // makes a later sign-in close the activity.
        switch (requestCode) {

            case REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION_AND_WRITE_EXTERNAL_STORAGE : {
                if (grantResults != null) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            return;
                        }
                    }
                    permissionsGranted = true;
                    finishInitialization();
                }
            }
        }
    }

    public void signApplicationOut() {

        // Leaves any room without a call to quitGame; onStop calls quitGame first when a game is
        // running.
        signOut();
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
        gameState = GAME_STATE_SIGNEDOUT;
        // Drops the keep-screen-on flag that sign-in added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (GPSState == TRACKING) {
            turnGPSOff();
        }
        // Cancelling the timer keeps its onFinish from switching GPS back on after sign-out.
        if (locationCountDownTimer != null) {
            locationCountDownTimer.cancel();
        }
    }

    /**
     * Leaves the room through rul, the listener from the latest makeBasicRoomConfigBuilder call,
     * once room is set. The state drops to SIGNEDIN, not SIGNEDOUT.
     */
    public void quitGame() {

        // Ending at SIGNEDIN keeps the user signed in, and the sign-out button shown next will
        // accept that state.
        gameState = GAME_STATE_SIGNEDIN;
        if (room != null) {
            Games.RealTimeMultiplayer.leave(getApiClient(), rul, room.getRoomId());
        }
        quitButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
        messageButton.setVisibility(View.GONE);
    }

    public void turnGPSOn() {

        // Start receiving location changes
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes with no minimum time and a minimum movement of 20 m between
            // fixes, delivered to the shared locationListener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 20f, locationListener);
        }
        // GPSState becomes TRACKING even when the permission check fails and no updates are
        // requested.
        GPSState = TRACKING;
    }

    public void turnGPSOff() {

        // Stop receiving location updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Removes the same listener that turnGPSOn registered; GPSState is set to OFF in any
            // case.
            locationManager.removeUpdates(locationListener);
        }
        GPSState = OFF;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The checked item follows the stored preference, which defaults to on.
        SubMenu sm = menu.addSubMenu(GROUP_MAIN,ITEM_MY_LOCATION,ORDER_FIRST,getString(R.string.str_my_location));
        // Both items sit in GROUP_MY_LOCATION, and setGroupCheckable with exclusive set to true
        // makes them behave as a radio pair.
        MenuItem myLocationOnMenuItem = sm.add(GROUP_MY_LOCATION, ITEM_MY_LOCATION_ON, ORDER_FIRST, getString(R.string.str_on));
        myLocationOnMenuItem.setCheckable(true);
        MenuItem myLocationOffMenuItem = sm.add(GROUP_MY_LOCATION, ITEM_MY_LOCATION_OFF, ORDER_SECOND, getString(R.string.str_off));
        myLocationOffMenuItem.setCheckable(true);
        sm.setGroupCheckable(GROUP_MY_LOCATION,true,true);

        // Determine whether the program should display my location on the map
        //Prepare to use the SharedPreferences
        SharedPreferences prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
        // Read again here so the checked item and myLocation match the stored value every time the
        // menu is built.
        myLocation = prefs.getBoolean("com.lanvalin.friendfollow.mylocation", true);
        if (!myLocation) {
            myLocationOffMenuItem.setChecked(true);
        } else {
            myLocationOnMenuItem.setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Selecting the submenu header itself matches neither case and still returns true.
        switch (item.getItemId()) {

            case ITEM_MY_LOCATION_ON:
                myLocation = true;
                // The layer is changed only with permission, but the preference is saved either
                // way, so finishInitialization applies it on a later start.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }

                //Prepare to use the SharedPreferences
                SharedPreferences prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                item.setChecked(true);
                editor.putBoolean("com.lanvalin.friendfollow.mylocation", true);
                // apply writes the preference in the background without waiting for the disk.
                editor.apply();
                break;

            case ITEM_MY_LOCATION_OFF:
                myLocation = false;
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(false);
                }

                //Prepare to use the SharedPreferences
                prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
                editor = prefs.edit();
                item.setChecked(true);
                editor.putBoolean("com.lanvalin.friendfollow.mylocation", false);
                editor.apply();
                break;
        }

        return true;
    }

    @Override
    public void onStop() {

        super.onStop();

        // Nothing runs while still STARTING, since map may not exist yet and nothing has been
        // started.
        if (gameState != GAME_STATE_STARTING) {

            // Stopping GPS and the timer here keeps location updates and the restart timer from
            // running while the activity is not visible.
            if (GPSState == TRACKING) {
                turnGPSOff();
            }

            if (locationCountDownTimer != null) {
                locationCountDownTimer.cancel();
            }

            // With no break, PLAYING runs quitGame and then signApplicationOut, so both signed-in
            // states end at SIGNEDOUT.
            switch (gameState) {
                case GAME_STATE_PLAYING :
                    quitGame() ;
                case GAME_STATE_SIGNEDIN :
                    signApplicationOut();
                    break;
            }

            // Save the camera position for the next entry into the app
            SharedPreferences prefs = getSharedPreferences("FriendFollow", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            LatLng latLng = map.getCameraPosition().target;
            editor.putFloat("com.lanvalin.friendfollow.latitude",(float) latLng.latitude);
            editor.putFloat("com.lanvalin.friendfollow.longitude", (float) latLng.longitude);
            editor.putFloat("com.lanvalin.friendfollow.zoom", map.getCameraPosition().zoom);
            editor.apply();
        }
    }

    // Called when the user is signed in successfully
    @Override
    public void onSignInSucceeded() {

        // Without the permissions the app cannot track, so the user is signed out and the activity
        // is closed.
        if (!permissionsGranted) {
            signApplicationOut();
            finish();
            return;
        }

        gameState = GAME_STATE_SIGNEDIN ;
        signInButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
        // The screen stays on from sign-in until sign-out so location updates continue while the
        // device is left idle.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A non-null id here means an invitation is already waiting to be accepted.
        invitationId = getInvitationId();

        // Accept the invitation ID, if any, and start playing
        if (invitationId != null) {
            // Joining sets PLAYING at once, before the room connects; the message button appears
            // only once onRoomConnected runs.
            RoomConfig.Builder rcb = makeBasicRoomConfigBuilder();
            rcb.setInvitationIdToAccept(invitationId);
            Games.RealTimeMultiplayer.join(getApiClient(), rcb.build());
            signOutButton.setVisibility(View.GONE);
            quitButton.setVisibility(View.VISIBLE);
            gameState = GAME_STATE_PLAYING;
        } else {

            // Inquire whether the user wants to invite someone or wait for an invitation from someone
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(getString(R.string.str_invite_wait));

            // set positive button: Send an invitation
            alertDialogBuilder.setPositiveButton(getString(R.string.str_invite), new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which){
                    // Opens the opponent picker allowing between 1 and 3 other players; the choice
                    // comes back under REQUEST_CODE_GET_OPPONENTS.
                    Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(getApiClient(), 1, 3);
                    startActivityForResult(intent, REQUEST_CODE_GET_OPPONENTS);
                    inviteWaitAlertDialog.cancel();
                }
            });

            // set negative button: Wait to receive an invitation
            alertDialogBuilder.setNegativeButton(getString(R.string.str_wait), new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {
                    // The flag is cleared when an invitation arrives, so another Wait after that
                    // registers a new listener.
                    if (!isWaitingForInvite) {
                        isWaitingForInvite = true;

                        // Respond when waiting for an invitation
                        OnInvitationReceivedListener oirl = new OnInvitationReceivedListener() {
                            public void onInvitationRemoved(String invitationId) {
                            }

                            public void onInvitationReceived(Invitation invitation) {
                                isWaitingForInvite = false;

                                // Ask whether to accept the invitation
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                alertDialogBuilder.setMessage(getString(R.string.str_accept));

                                // Set positive button: accept the invitation
                                alertDialogBuilder.setPositiveButton(getString(R.string.str_yes), new
                                        DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                RoomConfig.Builder rcb = makeBasicRoomConfigBuilder();
                                                // Reads the invitationId field, which is set further
                                                // down in onInvitationReceived; the button is
                                                // pressed only after the dialog is shown, by which
                                                // time the field holds this invitation's id.
                                                rcb.setInvitationIdToAccept(invitationId);
                                                Games.RealTimeMultiplayer.join(getApiClient(), rcb.build());
                                                // As with a join at sign-in, the state becomes
                                                // PLAYING before the room has connected.
                                                gameState = GAME_STATE_PLAYING;
                                                invitationAlertDialog.cancel();
                                            }
                                        });

                                // Set negative button: reject the invitation
                                alertDialogBuilder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        invitationAlertDialog.cancel();
                                    }
                                });

                                invitationAlertDialog = alertDialogBuilder.create();
                                invitationAlertDialog.show();

                                // Store the invitation id
                                MainActivity.this.invitationId = invitation.getInvitationId();
                            }
                        };

                        // The listener stays registered with the games client; isWaitingForInvite
                        // keeps a repeated tap from adding another.
                        Games.Invitations.registerInvitationListener(getApiClient(), oirl);

                        inviteWaitAlertDialog.cancel();
                    }
                }
            });

            inviteWaitAlertDialog = alertDialogBuilder.create();
            inviteWaitAlertDialog.show();
        }
    }

    public RoomConfig.Builder makeBasicRoomConfigBuilder() {

        // Every call replaces rul, so a builder made for joining and one made for creating each
        // carry their own listener, and quitGame uses the newest.
        rul = new RoomUpdateListener() {
            @Override
            public void onJoinedRoom(int statusCode,
                                     Room room) {
            }

            @Override
            public void onLeftRoom(int statusCode, String roomId) {

            }

            @Override
            public void onRoomConnected(int statusCode,
                                        Room r) {
                // Only a successful connection records the room and switches the buttons, but GPS
                // is turned on whatever the status.
                if (statusCode == GamesStatusCodes.STATUS_OK) {
                    MainActivity.this.room = r;
                    gameState = GAME_STATE_PLAYING;
                    signOutButton.setVisibility(View.GONE);
                    quitButton.setVisibility(View.VISIBLE);
                    messageButton.setVisibility(View.VISIBLE);
                    MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                turnGPSOn();
            }

            @Override
            public void onRoomCreated(int statusCode, Room r) {

                // After a successful creation, the room is stored before the waiting room opens,
                // since the waiting-room intent and its later leave calls read the room field.
                if (statusCode == GamesStatusCodes.STATUS_OK) {
                    MainActivity.this.room = r;
                    Intent intent = Games.RealTimeMultiplayer.getWaitingRoomIntent(getApiClient(), room, Integer.MAX_VALUE);
                    startActivityForResult(intent, REQUEST_CODE_WAITING_ROOM);
                }
            }
        };

        RoomConfig.Builder rcb = RoomConfig.builder(rul);

        RoomStatusUpdateListener rsul = new RoomStatusUpdateListener() {
            @Override
            public void onPeersConnected(Room r,
                                         List<String> list) {
                // Keeps the latest room snapshot so that newly connected peers are included when
                // messages are sent.
                room = r;
            }

            @Override
            public void onPeersDisconnected(Room r,
                                            List<String> list) {
            }

            @Override
            public void onPeerLeft(Room r,
                                   List<String> list) {
            }

            @Override
            public void onConnectedToRoom(Room connectedRoom) {
            }

            @Override
            public void onDisconnectedFromRoom(Room disconnectedRoom) {
            }

            @Override
            public void onPeerDeclined(Room r,
                                       List<String> list) {
            }

            @Override
            public void onPeerInvitedToRoom(Room invitedRoom,
                                            List<String> invitedPeers) {
            }

            @Override
            public void onPeerJoined(Room r,
                                     List<String> list) {
            }

            @Override
            public void onRoomAutoMatching(Room autoMatchingRoom) {
            }

            @Override
            public void onRoomConnecting(Room connectingRoom) {
            }

            @Override
            public void onP2PConnected(String participantId) {
            }

            @Override
            public void onP2PDisconnected(String participantId) {
            }
        };

        rcb.setRoomStatusUpdateListener(rsul);

        // Respond when receiving a message
        RealTimeMessageReceivedListener mrl = new RealTimeMessageReceivedListener() {
            @Override
            public void onRealTimeMessageReceived(RealTimeMessage rtm) {

                // Each message holds exactly one serialized MyMarker, written by the location
                // listener or the message dialog.
                ByteArrayInputStream bais = new ByteArrayInputStream(rtm.getMessageData());
                ObjectInputStream ois = null;
                try {
                    ois = newMarkerInputStream(bais);
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A stream that could not be opened, or an object that could not be read, drops
                // the message without changing any list.
                if (ois == null) {
                    return;
                }

                MyMarker mm = null;
                try {
                    mm = (MyMarker) ois.readObject();
                } catch (OptionalDataException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (mm == null) {
                    return;
                }

                // If the message contains a user message instead of location data, deliver the text
                String s = mm.getMessage();
                if (s != null) {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                    return;
                }

                // If no data received for a friend, add it
                boolean found = false;
                // The three iterators advance together so the matching friend's track and polyline
                // are in hand when the participant id matches.
                Iterator<ArrayList<MyPoint>> fti = friendTracks.iterator();
                Iterator<Polyline> fpi = friendPolylines.iterator();
                for (MyMarker fm : friendMyMarkers) {
                    ArrayList<MyPoint> ft = fti.next();
                    Polyline fp = fpi.next();
                    if (mm.getParticipantId().equals(fm.getParticipantId())) {
                        found = true;
                        MyPoint mp = new MyPoint(mm.getLat(), mm.getLon());
                        ft.add(mp);

                        // The for-each gives no index, so the polyline's position is looked up to
                        // put the redrawn line back in the same slot.
                        int index = friendPolylines.indexOf(fp);
                        fp.remove();
                        // Polylines are rebuilt from every point of the track rather than
                        // extended, using the colour chosen when the friend was first seen.
                        PolylineOptions plo = new PolylineOptions();
                        plo.color(fm.getPolylineColor());
                        plo.width(4f);
                        for (MyPoint mpp : ft) {
                            LatLng ll = new LatLng(mpp.getLat(), mpp.getLon());
                            plo.add(ll);
                        }
                        Polyline p = map.addPolyline(plo);
                        friendPolylines.set(index, p);
                        // Both files are rewritten after each added point so a later start
                        // restores the track up to this point.
                        saveFriendMyMarkers();
                        saveFriendTracks();
                        // Stopping right after the match ends the walk over the lists.
                        break;
                    }
                }

                if (!found) {
                    LatLng l = new LatLng(mm.getLat(), mm.getLon());
                    float markerColor;
                    int polylineColor;
                    // Colours cycle by the number of friends already known: the first friend is
                    // red, the second blue, the third yellow, and the fourth, with size 3, red
                    // again. The default never runs since a non-negative size modulo 3 is always
                    // 0, 1 or 2.
                    switch (friendTracks.size() % 3) {
                        case 0 :
                            markerColor = BitmapDescriptorFactory.HUE_RED;
                            polylineColor = Color.RED;
                            break;
                        case 1 :
                            markerColor = BitmapDescriptorFactory.HUE_BLUE;
                            polylineColor = Color.BLUE;
                            break;
                        case 2 :
                            markerColor = BitmapDescriptorFactory.HUE_YELLOW;
                            polylineColor = Color.YELLOW;
                            break;
                        default :
                            markerColor = BitmapDescriptorFactory.HUE_ORANGE;
                            polylineColor = Color.GRAY;
                    }
                    mm.setMarkerColor(markerColor);
                    mm.setPolylineColor(polylineColor);
                    Marker m = addMapMarker(l, mm.getTitle(), null, BitmapDescriptorFactory.defaultMarker(markerColor));
                    // The marker id ties the map marker to this entry for clicks, renames and
                    // deletes.
                    mm.setMapMarkerId(m.getId());
                    friendMarkers.add(m);
                    friendMyMarkers.add(mm);

                    // The new track, polyline and marker are appended at the same time, keeping
                    // the lists aligned.
                    ArrayList<MyPoint> ft = new ArrayList<>();
                    MyPoint mp = new MyPoint(mm.getLat(), mm.getLon());
                    ft.add(mp);
                    friendTracks.add(ft);

                    PolylineOptions plo = new PolylineOptions();
                    plo.color(polylineColor);
                    plo.width(4f);
                    plo.add(l);
                    Polyline p = map.addPolyline(plo);
                    friendPolylines.add(p);
                }
            }
        };

        rcb.setMessageReceivedListener(mrl);

        return rcb;
    }

    // Open a stream that only reads MyMarker objects
    private ObjectInputStream newMarkerInputStream(InputStream in) throws IOException {
        // Any class descriptor other than MyMarker makes readObject throw InvalidClassException,
        // so adding a field of another serializable type to MyMarker would make the receiver drop
        // every message.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().equals(MyMarker.class.getName())) {
                    throw new InvalidClassException(desc.getName());
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public void onSignInFailed() {
        // gameState is left unchanged, so the user can try signing in again.
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQUEST_CODE_DETAIL:

                // Respond to a request to save or delete
                switch (resultCode) {
                    case RESULT_CODE_DELETE:
                        // Deleting is ignored during a game so the lists are not shrunk while
                        // incoming messages are walking them.
                        if (gameState == GAME_STATE_PLAYING)
                        {
                            break;
                        }

                        Iterator<ArrayList<MyPoint>> ti = friendTracks.iterator();
                        Iterator<Polyline> pi = friendPolylines.iterator();
                        for (MyMarker m : friendMyMarkers) {
                            ArrayList<MyPoint> t = ti.next();
                            Polyline p = pi.next();
                            // The friend is found by comparing the stored map marker id with the
                            // clicked marker's id; its entry is removed from all four lists and
                            // from the map, and both files are rewritten.
                            if (m.getMapMarkerId().equals(currentMarker.getId())) {
                                friendPolylines.remove(p);
                                p.remove();
                                friendMyMarkers.remove(m);
                                friendMarkers.remove(currentMarker);
                                currentMarker.remove();
                                saveFriendMyMarkers();
                                t.clear();
                                friendTracks.remove(t);
                                saveFriendTracks();
                                // Breaking straight after the removals means the for-each never
                                // advances over the modified list.
                                break;
                            }
                        }

                        break;

                    case RESULT_CODE_SAVE:
                        // Only the title changes, so only the markers file is rewritten; tracks
                        // are left as they are.
                        Bundle extras = data.getExtras();
                        String s = extras.getString("title");

                        // Change the title
                        currentMarker.setTitle(s);
                        // Re-showing the info window makes the new title visible at once.
                        currentMarker.showInfoWindow();

                        // Update the MyMarker ArrayList
                        for (MyMarker m : friendMyMarkers) {
                            if (m.getMapMarkerId().equals(currentMarker.getId())) {
                                m.setTitle(s);
                                saveFriendMyMarkers();
                                break;
                            }
                        }
                        break;
                }
                break;

            case REQUEST_CODE_WAITING_ROOM:
                // A cancelled waiting room and one the player left both lead to leaving the room;
                // a successful result needs no action here.
                if (resultCode != Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        Games.RealTimeMultiplayer.leave(getApiClient(), null, room.getRoomId());
                    }
                    else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                        Games.RealTimeMultiplayer.leave(getApiClient(), null, room.getRoomId());
                    }
                    }
                break;

            case REQUEST_CODE_GET_OPPONENTS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

                        Bundle autoMatchCriteria;

                        // Auto-match criteria are attached only when the picker asked for at least
                        // one auto-matched player; for example a minimum of 1 and maximum of 2
                        // gives criteria of 1 to 2 players with an exclusive bitmask of 0.
                        if (minAutoMatchPlayers > 0)
                        {
                            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                        }
                        else
                        {
                            autoMatchCriteria = null;
                        }

                        // A new builder is made, which also replaces rul with the listener for
                        // this room.
                        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();

                        ArrayList<String> invitees = data.getStringArrayListExtra(Multiplayer.EXTRA_PLAYERS);
                        roomConfigBuilder.addPlayersToInvite(invitees);

                        if (autoMatchCriteria != null)
                        {
                            roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
                        }

                        RoomConfig roomConfig = roomConfigBuilder.build();
                        // The room listener's onRoomCreated then opens the waiting room.
                        Games.RealTimeMultiplayer.create(getApiClient(), roomConfig);
                        break;
                }
                break;
        }
    }

    //Deserialize and load markers for Friend Markers from /data/data/com.lanvalin.friendfollow
    void loadFriendMyMarkers() {

        FileInputStream fis = null;

        try {
            // Reads the file saveFriendMyMarkers writes: all markers written one after another
            // through a single object stream.
            fis = openFileInput("friendmarkers.arr");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(fis);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Objects are read one at a time until the end of the stream raises EOFException, which
        // ends the loop.
        while (true) {
            MyMarker mm = null;
            try {
                mm = (MyMarker) is.readObject();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (EOFException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Entries are appended in file order, which must match the order of tracks in
            // friendtracks.arr.
            friendMyMarkers.add(mm);
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Serialize and store a list of markers
    void saveFriendMyMarkers() {

        File file = getFileStreamPath("friendmarkers.arr");

        // The old file is deleted and the whole list is written again, so the file always holds
        // the full current list.
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream fos = openFileOutput("friendmarkers.arr", Context.MODE_PRIVATE);
            ObjectOutputStream os;
            os = new ObjectOutputStream(fos);
            // Each marker is written as its own object, in list order, which is the order
            // loadFriendMyMarkers reads them back.
            for (MyMarker mm : friendMyMarkers) {
                os.writeObject(mm);
            }

            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //Deserialize and load a list of track points for Friend Tracks from /data/data/com.lanvalin.friendfollow
    void loadFriendTracks() {

        FileInputStream fis = null;

        try {
            fis = openFileInput("friendtracks.arr");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(fis);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        while (true) {
            ArrayList<MyPoint> ml = null;
            try {
                // Each stored object is one friend's whole track list, read back as a raw
                // ArrayList.
                ml = (ArrayList) is.readObject();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (EOFException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Appended in file order so the n-th track lines up with the n-th marker.
            friendTracks.add(ml);
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Serialize and store a list of track points
    void saveFriendTracks() {

        File file = getFileStreamPath("friendtracks.arr");

        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream fos = openFileOutput("friendtracks.arr", Context.MODE_PRIVATE);
            ObjectOutputStream os;
            os = new ObjectOutputStream(fos);
            // One object per friend, written in list order so loading restores the same pairing
            // with the markers file.
            for (ArrayList<MyPoint> ct : friendTracks) {
                os.writeObject(ct);
            }

            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Add a marker to the map
    Marker addMapMarker(LatLng position, String title, String snippet, BitmapDescriptor bitmapDescriptor) {

        MarkerOptions o = new MarkerOptions();
        o.position(position);
        o.title(title);
        // A null snippet leaves the snippet unset.
        if (snippet != null) {
            o.snippet(snippet);
        }
        o.icon(bitmapDescriptor);
        return map.addMarker(o);

    }

    // Calculate track length
    double findTrackLength(ArrayList<MyPoint> track) {

        double length = 0.0;
        Iterator<MyPoint> i = track.iterator();
        // The track must hold at least one point, or next throws NoSuchElementException; a single
        // point gives a length of 0.
        MyPoint p = i.next();
        LatLng current = new LatLng(p.getLat(), p.getLon());
        while (i.hasNext()) {
            p = i.next();
            LatLng next = new LatLng(p.getLat(), p.getLon());
            // Adds each leg between consecutive points; for points A, B and C the result is the
            // distance from A to B plus the distance from B to C.
            length += findDistanceBetweenPoints(current, next);
            current = next;
        }

        return length;
    }

    // Returns distance in meters between two points on the Earth's surface using the Haversine formula
    double findDistanceBetweenPoints(LatLng point1, LatLng point2) {

        double earthRadius = 6371000; //meters
        double dLat = Math.abs(point1.latitude - point2.latitude) * Math.PI / 180;
        double dLng = Math.abs(point1.longitude - point2.longitude);
        // A longitude gap of 180 degrees or more is measured the other way round the globe; 179
        // and -179 differ by 358, which becomes 2 degrees.
        if (dLng < 180) {
            dLng = Math.PI * dLng / 180;
        } else {
            dLng = Math.PI * (360 - dLng) / 180;
        }
        // Taking absolute values does not change the result, since cosine gives the same value for
        // a latitude and its negative.
        double lat1 = Math.abs(point1.latitude) * Math.PI / 180;
        double lat2 = Math.abs(point2.latitude) * Math.PI / 180;

        double result = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) *
                Math.pow(Math.sin(dLng / 2), 2);
        // For (0, 0) and (0, 1) the longitude gap is 0.017453 rad, the sum is about 7.615e-5, the
        // angle comes out as 0.017453 rad, and the distance is about 111195 m.
        result = 2 * Math.atan2(Math.sqrt(result), Math.sqrt(1 - result));

        return earthRadius * result;
    }

    /**
     * Renders marker popups with a custom layout for the title and snippet.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * One inflated view is reused and refilled for every marker whose window is shown.
         */
        private final View view;

        MyInfoWindowAdapter ( ) {
            view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow (Marker marker) {
            // Returning null keeps the map's default window frame and uses getInfoContents for
            // what goes inside it.
            return null;
        }

        @Override
        public View getInfoContents (Marker marker) {
            TextView tv = (TextView) view.findViewById(R.id.txt_popup_title);
            tv.setText(marker.getTitle());

            tv = (TextView) view.findViewById(R.id.txt_popup_snippet);
            tv.setText(marker.getSnippet());

            return view;
        }
    }

    /**
     * Ends the pause between location fixes; the listener creates one with TIMER_PERIOD as both
     * its duration and its tick interval.
     */
    public class LocationCountDownTimer extends CountDownTimer {

        public LocationCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing the field first means signApplicationOut and onStop find no timer to cancel
            // once it has fired.
            locationCountDownTimer = null;
            turnGPSOn();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    private class MyLocationListener implements LocationListener {

        // Pause GPS updates, send the current location to the other participants while playing,
        // then restart GPS updates after the timer period
        public void onLocationChanged(Location loc) {

            // GPS is turned off first so no further fixes arrive while this one is sent and during
            // the pause that follows.
            turnGPSOff();

            // Outside a game the fix is not sent, but the timer still restarts GPS afterwards.
            if (gameState == GAME_STATE_PLAYING) {
                MyMarker mm = new MyMarker(getString(R.string.str_marker), loc.getLatitude(), loc.getLongitude(), 0);
                // find participant ids and names from room
                String t = Games.Players.getCurrentPlayerId(getApiClient());
                // The sender's own participant supplies the display name and participant id, which
                // receivers use to group points by friend.
                for (Participant p : room.getParticipants()) {
                    String s = p.getPlayer().getPlayerId();
                    if (p.isConnectedToRoom() && s.equals(t)) {
                        // This participant is the current player
                        mm.setTitle(p.getDisplayName());
                        mm.setParticipantId(p.getParticipantId());
                        break;
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(baos);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    oos.writeObject(mm);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] ba = baos.toByteArray();

                RealTimeMultiplayer.ReliableMessageSentCallback rmsc = new RealTimeMultiplayer.ReliableMessageSentCallback() {
                    @Override
                    public void onRealTimeMessageSent(int statusCode,
                                                      int tokenId,
                                                      String recipientParticipantId) {
                    }
                };

                // Send reliable message
                for (Participant p : room.getParticipants()) {
                    String s = p.getPlayer().getPlayerId();
                    // Only connected participants other than the current player receive the
                    // location.
                    if (p.isConnectedToRoom() && !s.equals(t)) {
                        Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), rmsc, ba, room.getRoomId(), p.getParticipantId());
                    }
                }
            }

            // After TIMER_PERIOD, 5000 ms, the timer's onFinish turns GPS back on, so fixes are
            // sent at most once per period plus the time to the next fix.
            locationCountDownTimer = new LocationCountDownTimer(TIMER_PERIOD, TIMER_PERIOD);
            locationCountDownTimer.start();
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
