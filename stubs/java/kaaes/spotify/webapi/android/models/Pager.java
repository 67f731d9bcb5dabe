package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Stand-in for the Spotify Web API wrapper's page of results (see SpotifyService).
 */
public class Pager<T> {
    public List<T> items;
}
