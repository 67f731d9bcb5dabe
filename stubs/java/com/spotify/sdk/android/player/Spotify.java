package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Spotify Android player SDK (not served; a device, not rebuilt): hands out a
 * Player that keeps what it was told to play, reported ready on the main thread.
 */
public final class Spotify {

    private Spotify() {
    }

    public static Player getPlayer(Config config, Object owner, final Player.InitializationObserver observer) {
        final Player player = new Player();
        new Handler(Looper.getMainLooper()).post(() -> observer.onInitialized(player));
        return player;
    }
}
