package com.garlemex.sdk.network.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlemex.sdk.model.Album;
import com.garlemex.sdk.model.Artist;
import com.garlemex.sdk.model.Track;
import com.garlemex.sdk.network.request.DeezerRequest;
import com.garlemex.sdk.network.request.event.RequestListener;

import java.util.ArrayList;
import java.util.List;

import stubs.Catalog;

/**
 * Stand-in for the Deezer SDK's DeezerConnect (not served). The Deezer API server can't be had:
 * a track search runs against the stand-ins' catalog (stubs/resources/catalog.tsv) on a
 * background thread, and its tracks reach the listener on the main thread, as the SDK hands them.
 */
public class DeezerConnect {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeezerConnect(Context context, String appId) {
    }

    public void requestAsync(final DeezerRequest request, final RequestListener listener) {
        new Thread(() -> {
            try {
                final List<Track> tracks = new ArrayList<>();
                for (String[] row : Catalog.search(request.getQuery())) {
                    tracks.add(new Track(Long.parseLong(row[Catalog.DEEZER_ID]), row[Catalog.TITLE],
                            new Album(row[Catalog.ALBUM]), new Artist(row[Catalog.ARTIST])));
                }
                mainHandler.post(() -> listener.onResult(tracks, request.getId()));
            } catch (final RuntimeException e) {
                mainHandler.post(() -> listener.onException(e, request.getId()));
            }
        }).start();
    }
}
