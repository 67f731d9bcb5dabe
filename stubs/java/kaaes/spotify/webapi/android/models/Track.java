package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Stand-in for the Spotify Web API wrapper's track model (see SpotifyService).
 */
public class Track {
    public String id;
    public String name;
    public String uri;
    public Album album;
    public List<Artist> artists;
}
