package kaaes.spotify.webapi.android;

/**
 * Stand-in for the Spotify Web API wrapper (kaaes spotify-web-api-android, not served; see
 * SpotifyService).
 */
public class SpotifyApi {

    private final SpotifyService service = new SpotifyService();

    public void setAccessToken(String accessToken) {
        service.accessToken = accessToken;
    }

    public SpotifyService getService() {
        return service;
    }
}
