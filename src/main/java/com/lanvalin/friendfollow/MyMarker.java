/*
 * Holds one map marker's data. The constructor sets the title, latitude, longitude and integer
 * type, while the ids, colours and message are filled in later through setters. Being
 * Serializable, a marker can be stored in a Bundle or written to an object stream.
 */
package com.lanvalin.friendfollow;

import java.io.Serializable;

public class MyMarker implements Serializable
{
    /**
     * Both ids stay null until their setters run, because the constructor never assigns them.
     */
    String mapMarkerId;
    String participantId;
    String message;
    private String title;
    private double lat, lon;
    float markerColor;
    int polylineColor;
    int type;

    /**
     * Colours default to 0, and the message is set to null explicitly.
     */
    MyMarker(String ti, double la, double lo, int ty)
    {
        title = ti;
        lat = la;
        lon = lo;
        type = ty;
        message = null;
    }
    void setTitle(String t) { title = t; }
    void setLat(double la) { lat = la; }
    void setLon(double lo) { lon = lo; }
    void setType(int t) { type = t; }
    void setMapMarkerId(String id) { mapMarkerId = id; }
    void setParticipantId(String id) { participantId = id; }
    void setMarkerColor(float c) { markerColor = c; }
    void setPolylineColor(int c) { polylineColor = c; }
    void setMessage(String m) { message = m; }
    String getTitle() { return title; }
    double getLat() { return lat; }
    double getLon() { return lon; }
    int getType() { return type; }
    String getMapMarkerId() { return mapMarkerId; }
    String getParticipantId() { return participantId; }
    float getMarkerColor() { return markerColor; }
    int getPolylineColor() { return polylineColor; }
    String getMessage() { return message; }
}
