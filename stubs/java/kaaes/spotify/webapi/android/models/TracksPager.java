package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's track search result (see SpotifyService).
 */
public class TracksPager {
    public Pager<Track> tracks;
}
