// Stand-in for Google Play services: a marker's icon, the default pin in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * The library's descriptor has no hue getter.
     */
    public float getHue() {
        return hue;
    }
}
