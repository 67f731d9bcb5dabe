package kaaes.spotify.webapi.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Artist;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TracksPager;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.client.Header;
import retrofit.client.Response;
import stubs.Catalog;

/**
 * Stand-in for the Spotify Web API wrapper's service (not served). The Web API server can't be
 * had: a track search runs against the stand-ins' catalog (stubs/resources/catalog.tsv), and the
 * account's plan, which is a purchase, is "free" unless a test's own call has set it to premium.
 * Callbacks come on the main thread, as Retrofit's do on Android.
 */
public class SpotifyService {

    private static volatile boolean premium;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    SpotifyService() {
    }

    /** For tests only: the app never buys a plan. */
    public static void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    public void searchTracks(String query, final Callback<TracksPager> callback) {
        final TracksPager pager = new TracksPager();
        pager.tracks = new Pager<>();
        pager.tracks.items = new ArrayList<>();
        for (String[] row : Catalog.search(query)) {
            Track track = new Track();
            track.id = row[Catalog.SPOTIFY_ID];
            track.uri = "spotify:track:" + row[Catalog.SPOTIFY_ID];
            track.name = row[Catalog.TITLE];
            track.album = new Album();
            track.album.name = row[Catalog.ALBUM];
            Artist artist = new Artist();
            artist.name = row[Catalog.ARTIST];
            track.artists = Collections.singletonList(artist);
            pager.tracks.items.add(track);
        }
        mainHandler.post(() -> callback.success(pager, response("search")));
    }

    public void getMe(final Callback<UserPrivate> callback) {
        final UserPrivate user = new UserPrivate();
        user.product = premium ? "premium" : "free";
        mainHandler.post(() -> callback.success(user, response("me")));
    }

    private static Response response(String path) {
        return new Response(path, 200, "OK", Collections.<Header>emptyList(), null);
    }
}
