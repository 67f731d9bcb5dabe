package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's album model (see SpotifyService).
 */
public class Album {
    public String name;
}
