package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's account model (see SpotifyService).
 */
public class UserPrivate {
    public String product;
}
