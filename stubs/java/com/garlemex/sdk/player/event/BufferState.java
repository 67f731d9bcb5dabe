package com.garlemex.sdk.player.event;

/**
 * Stand-in for the Deezer SDK's BufferState (see player.impl.Blues).
 */
public enum BufferState {
    STARTED, PAUSED, STOPPED
}
