/*
 * Prepares a MediaStore audio query and a sorted artist multiset. The query has a projection of
 * title, artist, album and id, and a selection of rows flagged as music. search and uploadToServer
 * have empty bodies and do nothing.
 */
package com.welvivio.main.util.musicfinders;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;
import com.google.firebase.database.DatabaseReference;

// TODO: this class is not implemented correctly
public class LocalMusicFinder implements IMusicFinder {
    private static final String TAG = "LocalMusicFinder";
    private Multiset<String> artistOccurrences;
    private Multiset<String> tmpArtists;
    private ContentResolver cr;
    private String[] projection;
    private String selection;
    private static final String UNKNOWN = "<unknown>";

    public LocalMusicFinder() {
        projection = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media._ID
        };

        // Keeps only rows whose IS_MUSIC column is nonzero, which excludes other audio such as
        // ringtones.
        selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        tmpArtists = TreeMultiset.create();
    }

    @Override
    public void search() {

    }

    @Override
    public void uploadToServer(DatabaseReference destination) {

    }
}
