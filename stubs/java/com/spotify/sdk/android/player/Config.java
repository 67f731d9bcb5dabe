package com.spotify.sdk.android.player;

import android.content.Context;

/**
 * Stand-in for the Spotify Android player SDK's Config (not served; see Spotify).
 */
public class Config {

    public Config(Context context, String accessToken, String clientId) {
    }
}
