/*
 * Runs a track search against Deezer for a list shown in the UI. search builds a track-search
 * request from the query and sends it asynchronously through the application's shared Deezer
 * connection, and requestListener receives the reply. On a parsed result, the listener turns each
 * Track into a PhonoSong, appends it to the caller-owned listToFill, shows a no-results toast if
 * that list is empty, and tells the adapter to redraw. Unparsed replies and exceptions are only
 * logged.
 */
package com.welvivio.main.util.songdb;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.garlemex.sdk.model.Track;
import com.garlemex.sdk.network.request.DeezerRequest;
import com.garlemex.sdk.network.request.DeezerRequestFactory;
import com.garlemex.sdk.network.request.event.JsonRequestListener;
import com.garlemex.sdk.network.request.event.RequestListener;
import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.util.datastorage.PhonoSong;

import java.util.ArrayList;
import java.util.List;

public class DeezerDatabaseConnection implements ISongDatabaseConnection
{
    private static final String TAG = "DDC";

    private ArrayAdapter arrayAdapterToNotify;
    private ArrayList<PhonoSong> listToFill;

    /**
     * Kept private so instances always get an adapter and a list, which search and the listener
     * use without null checks.
     */
    private DeezerDatabaseConnection()
    {
    }

    public DeezerDatabaseConnection(ArrayAdapter adapterToNotify, ArrayList<PhonoSong> listToFill)
    {
        this.arrayAdapterToNotify = adapterToNotify;
        this.listToFill = listToFill;
    }

    @Override
    public void search(String clean)
    {
        Log.d(TAG, "Searching deezer");
        DeezerRequest request = DeezerRequestFactory.requestSearchTracks(clean);
        // The id comes back as requestId in each listener callback, and the callbacks here ignore
        // it.
        request.setId("phonoRequest");
        // The adapter's context is used both to find the application-wide factory and, later, for
        // the toast.
        PhonoApplicationFactory.getInstance(arrayAdapterToNotify.getContext())
                .getDeezerConnect()
                .requestAsync(request, requestListener);
    }

    private RequestListener requestListener = new JsonRequestListener()
    {
        @Override
        public void onResult(Object result, Object requestId)
        {
            Log.d(TAG, "received Deezer answer");
            // The cast assumes a track search parses to a list of Track.
            List<Track> tracks = (List<Track>) result;
            for (Track t : tracks)
            {
                // Songs are appended without clearing, so entries from earlier searches stay ahead
                // of the new ones.
                listToFill.add(getTrackAsPhonoSong(t));
            }
            // The check covers the whole list, so the toast appears only if no search so far has
            // added anything.
            if (listToFill.size() == 0) {
                Toast.makeText(arrayAdapterToNotify.getContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
            }
            arrayAdapterToNotify.notifyDataSetChanged();
        }

        @Override
        public void onUnparsedResult(String requestResponse, Object requestId)
        {
            Log.e(TAG, "RequestListener.onUnparsedResult: " + requestResponse);
        }

        @Override
        public void onException(Exception e, Object requestId)
        {
            Log.e(TAG, "RequestListener.onException: " + e.getLocalizedMessage());
        }
    };

    private PhonoSong getTrackAsPhonoSong(Track track)
    {
        // The timestamp is the moment of conversion, and the numeric id becomes a string.
        return new PhonoSong(
                String.valueOf(track.getId()),
                track.getTitle(),
                track.getAlbum().getTitle(),
                track.getArtist().getName(),
                System.currentTimeMillis());
    }
}
