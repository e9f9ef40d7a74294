/*
 * Stand-in for Google Analytics' Tracker: the library that holds it is not served and its service
 * can't be reached. It keeps the screen name and logs each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        // Google Analytics adds this name to later hits; here it only appears in the log line.
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "screen " + screenName + " hit " + hit);
    }
}
