package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): sends nothing.
 */
public class Tracker {

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
