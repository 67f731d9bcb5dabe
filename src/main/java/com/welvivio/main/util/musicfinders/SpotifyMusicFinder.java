package com.welvivio.main.util.musicfinders;

import com.google.firebase.database.DatabaseReference;

// TODO: this class is not implemented correctly
public class SpotifyMusicFinder implements IMusicFinder {
    public SpotifyMusicFinder() {
    }

    /**
     * Both methods do nothing; calling them has no effect.
     */
    @Override
    public void search() {

    }

    @Override
    public void uploadToServer(DatabaseReference destination) {
    }
}
