package com.garlemex.sdk.model;

/**
 * Stand-in for the Deezer SDK's Album (see DeezerConnect).
 */
public class Album {

    private final String title;

    public Album(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
