package com.welvivio.main.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvivio.main.application.PhonoApplicationFactory;

/**
 * Compares the app's version code with the last version the server still supports.
 */
public class VersionHandler {

    private final int lastSupportedVersion;

    public VersionHandler(int lastSupportedVersion) {
        this.lastSupportedVersion = lastSupportedVersion;
    }

    /**
     * True when the installed version code, as the package manager reports it, is below the last
     * supported one.
     */
    public boolean updateRequired() {
        Context context = PhonoApplicationFactory.getInstance().getContext();
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode < lastSupportedVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
