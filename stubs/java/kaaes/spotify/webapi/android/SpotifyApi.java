package kaaes.spotify.webapi.android;

/**
 * Stand-in for the Spotify Web API wrapper (kaaes spotify-web-api-android, not served; see
 * SpotifyService).
 */
public class SpotifyApi {

    private final SpotifyService service = new SpotifyService();

    /** The stand-in's answers need no token. */
    public void setAccessToken(String accessToken) {
    }

    public SpotifyService getService() {
        return service;
    }
}
