package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, whose sign-in, app events and Graph servers can't be had here
 * (see GraphRequest): there is nothing to set up.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
