package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Spotify Android authentication SDK (not served; a sign-in service, not
 * rebuilt). openLoginActivity asks for the sign-in screen for a result; the result Intent that
 * comes back carries "access_token" after a sign-in, or "error". Nothing answers the request
 * here: tests hand the activity that result.
 */
public final class AuthenticationClient {

    public static final String LOGIN_ACTION = "com.spotify.sdk.android.authentication.LOGIN";

    private AuthenticationClient() {
    }

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(LOGIN_ACTION)
                .putExtra("client_id", request.getClientId())
                .putExtra("response_type", request.getResponseType().name())
                .putExtra("redirect_uri", request.getRedirectUri())
                .putExtra("scopes", request.getScopes());
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        String accessToken = intent == null ? null : intent.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, accessToken, null);
        }
        String error = intent == null ? null : intent.getStringExtra("error");
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, error == null ? "canceled" : error);
    }

    /** The stand-in keeps no session, so there is nothing to end. */
    public static void logout(Context context) {
    }
}
