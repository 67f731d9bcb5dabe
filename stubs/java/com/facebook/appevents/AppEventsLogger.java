package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app events (a plain stand-in): sends nothing.
 */
public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
