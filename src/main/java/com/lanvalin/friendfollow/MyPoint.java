/*
 * Serializable latitude and longitude pair set at construction, with getters and no setters.
 */
package com.lanvalin.friendfollow;

import java.io.Serializable;

public class MyPoint implements Serializable
{
    double lat, lon;
    MyPoint(double la, double lo)
    {
        lat = la;
        lon = lo;
    }
    double getLat() { return lat; }
    double getLon() { return lon; }
}
