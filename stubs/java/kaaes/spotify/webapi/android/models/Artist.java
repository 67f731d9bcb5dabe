package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's artist model (see SpotifyService).
 */
public class Artist {
    public String name;
}
