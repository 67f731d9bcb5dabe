package com.garlemex.sdk.network.request;

/**
 * Stand-in for the Deezer SDK's DeezerRequestFactory (see DeezerConnect).
 */
public final class DeezerRequestFactory {

    private DeezerRequestFactory() {
    }

    public static DeezerRequest requestSearchTracks(String query) {
        return new DeezerRequest(query);
    }
}
