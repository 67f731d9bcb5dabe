package com.garlemex.sdk.player.networkcheck;

/**
 * Stand-in for the Deezer SDK's NetworkStateListener (see NetworkStateChecker).
 */
public interface NetworkStateListener {
    void networkStateChanged(boolean isNetworkAvailable);
}
