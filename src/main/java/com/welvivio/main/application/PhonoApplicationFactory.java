/*
 * Hands out one shared PhonoApplication, created by whichever getInstance overload runs first and
 * returned unchanged by every later call.
 */
package com.welvivio.main.application;

import android.content.Context;

public final class PhonoApplicationFactory {

    private static class Loader {
        private static PhonoApplication INSTANCE;
    }

    public static PhonoApplication getInstance(Context context) {
        if (Loader.INSTANCE == null) {
            Loader.INSTANCE = new PhonoApplication(context);
        }
        return Loader.INSTANCE;
    }

    /**
     * If this overload runs first, the instance is built without a Context.
     */
    public static PhonoApplication getInstance() {
        if (Loader.INSTANCE == null) {
            Loader.INSTANCE = new PhonoApplication();
        }
        return Loader.INSTANCE;
    }
}
