package com.garlemex.sdk.model;

/**
 * Stand-in for the Deezer SDK's Artist (see DeezerConnect).
 */
public class Artist {

    private final String name;

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
