package com.welvivio.main.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public final class Utilities {

    private Utilities() {
    }

    /**
     * An id for this device that stays the same across launches, built from the device's build
     * fields and its Android id.
     */
    public static String getUniquePsuedoID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(device.hashCode(), String.valueOf(androidId).hashCode()).toString();
    }
}
