package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken. Facebook sign-in is not rebuilt, so the current
 * token is the one that was set, and none until then.
 */
public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
