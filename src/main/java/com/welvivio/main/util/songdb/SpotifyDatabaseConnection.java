/*
 * Runs a track search against the Spotify Web API and shows the results in a caller-owned list.
 * The public constructor chains to the private one, which builds the service client, and then
 * stores the adapter and list. search sends the query through Retrofit's callback form. On
 * success, each returned track becomes a SpotifySong, the shared list is replaced with these
 * songs, a toast reports an empty result, and the adapter is told to redraw.
 */
package com.welvivio.main.util.songdb;

import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.welvivio.main.R;
import com.welvivio.main.util.datastorage.PhonoSong;
import com.welvivio.main.util.datastorage.SpotifySong;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TracksPager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyDatabaseConnection implements ISongDatabaseConnection
{
    private static final String TAG = "SpotifyDatabaseC";

    private SpotifyService spotifyService;
    private ArrayAdapter adapterToNotify;
    private ArrayList<PhonoSong> listToEdit;

    /**
     * Reached only through this() in the public constructor, so every instance gets its own
     * service client.
     */
    private SpotifyDatabaseConnection()
    {
        SpotifyApi spotifyApi = new SpotifyApi();
        this.spotifyService = spotifyApi.getService();
    }

    public SpotifyDatabaseConnection(ArrayAdapter adapterToNotify,
                                     ArrayList<PhonoSong> searchResults)
    {
        this();
        this.adapterToNotify = adapterToNotify;
        this.listToEdit = searchResults;
    }

    @Override
    public void search(final String clean)
    {
        spotifyService.searchTracks(clean, new Callback<TracksPager>()
        {
            @Override
            public void success(TracksPager tracksPager, Response response)
            {
                List<SpotifySong> list = Lists.newArrayList();
                for (Track track : tracksPager.tracks.items) {
                    // Only the first listed artist is kept, the timestamp is fixed at zero, and
                    // the track URI goes in the extra SpotifySong field.
                    list.add(new SpotifySong(track.id, track.name, track.album.name, track.artists
                            .get(0).name, 0L, track.uri));
                }

                // Building the songs in a separate list first leaves the shared list untouched
                // until every track has converted. Clearing it then means it shows only this
                // search.
                listToEdit.clear();
                listToEdit.addAll(list);
                if (listToEdit.size() == 0) {
                    Toast.makeText(adapterToNotify.getContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
                }
                adapterToNotify.notifyDataSetChanged();
            }

            // A failed request changes nothing, so the list and adapter keep their previous
            // contents and no toast appears.
            @Override
            public void failure(RetrofitError retrofitError)
            {
            }
        });
    }
}
