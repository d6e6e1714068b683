// Stand-in for Google Play services: the map, without its renderer. It keeps what the app puts on
// it; the placeholder draws no markers, so a tap on a marker goes through clickMarker.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final ViewGroup placeholder;
    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled = false;
    private InfoWindowAdapter infoWindowAdapter = null;
    private OnMarkerClickListener onMarkerClickListener = null;
    private OnInfoWindowClickListener onInfoWindowClickListener = null;
    private Marker infoWindowMarker = null;
    private View infoWindow = null;
    private int lastMarkerId = 0;

    GoogleMap(ViewGroup placeholder) {
        this.placeholder = placeholder;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Both zoom limits are fixed in this stub, whereas Play services' limits vary with the map
     * type and the area shown.
     */
    public float getMinZoomLevel() {
        return 2;
    }

    public float getMaxZoomLevel() {
        return 21;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = update.zoom != null
                ? Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), update.zoom)) : cameraPosition.zoom;
        cameraPosition = new CameraPosition(target, zoom);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored here; Play services throws a SecurityException when location permission has not
     * been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + lastMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public ArrayList<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * The user's tap on a marker. Unless the listener takes it, the map centres on the marker and
     * shows its info window.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            showInfoWindow(marker);
        }
    }

    /**
     * Shows the adapter's view for the marker over the placeholder, where the stand-in draws no
     * default window; a tap on it is a tap on the info window.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                // The contents go in the map's own frame, a white one here
                view = infoWindowAdapter.getInfoContents(marker);
                if (view != null) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
            }
        }
        // With no adapter, or no view from it, nothing shows here, whereas Play services then
        // draws its default window with the marker's title and snippet.
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // Added as a live view here, whereas Play services draws the window as an image, so views
        // inside it get no touches of their own.
        placeholder.addView(view);
        infoWindowMarker = marker;
        infoWindow = view;
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            placeholder.removeView(infoWindow);
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }
}
