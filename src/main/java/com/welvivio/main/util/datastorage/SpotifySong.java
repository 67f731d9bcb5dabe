package com.welvivio.main.util.datastorage;

/**
 * A song of a Spotify party, with the Spotify uri the host plays it by.
 */
public class SpotifySong extends PhonoSong {

    private String uri;

    public SpotifySong() {
    }

    public SpotifySong(String id, String title, String album, String artist, long timestamp, String uri) {
        super(id, title, album, artist, timestamp);
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
