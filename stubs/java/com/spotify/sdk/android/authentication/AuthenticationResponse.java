package com.spotify.sdk.android.authentication;

/**
 * Stand-in for the Spotify Android authentication SDK's AuthenticationResponse (not served; see
 * AuthenticationClient).
 */
public class AuthenticationResponse {

    /**
     * Only TOKEN and ERROR exist here; the SDK's Type also has CODE, EMPTY and UNKNOWN.
     */
    public enum Type {
        TOKEN, ERROR
    }

    private final Type type;
    private final String accessToken;
    private final String error;

    AuthenticationResponse(Type type, String accessToken, String error) {
        this.type = type;
        this.accessToken = accessToken;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }
}
