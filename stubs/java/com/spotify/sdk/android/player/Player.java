package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify Android player SDK's Player (not served; see Spotify): plays nothing,
 * but keeps the track it was told to play and whether it plays.
 */
public class Player {

    public interface InitializationObserver {
        void onInitialized(Player player);

        void onError(Throwable throwable);
    }

    private volatile String trackUri;
    private volatile boolean playing;

    Player() {
    }

    public void play(String uri) {
        trackUri = uri;
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public String getTrackUri() {
        return trackUri;
    }

    public boolean isPlaying() {
        return playing;
    }
}
