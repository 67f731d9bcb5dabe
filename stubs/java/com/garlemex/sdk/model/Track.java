package com.garlemex.sdk.model;

/**
 * Stand-in for the Deezer SDK's Track (see DeezerConnect).
 */
public class Track {

    private final long id;
    private final String title;
    private final Album album;
    private final Artist artist;

    public Track(long id, String title, Album album, Artist artist) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Album getAlbum() {
        return album;
    }

    public Artist getArtist() {
        return artist;
    }
}
