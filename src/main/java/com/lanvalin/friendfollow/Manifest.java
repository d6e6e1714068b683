/*
 * Holds the package's Maps receive permission name as a string constant.
 */
package com.lanvalin.friendfollow;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.lanvalin.friendfollow.permission.MAPS_RECEIVE";
    }
}
