package com.garlemex.sdk.network.request;

/**
 * Stand-in for the Deezer SDK's DeezerRequest (see DeezerConnect): a track search and the id
 * that is handed back to its listener.
 */
public class DeezerRequest {

    private final String query;
    private String id;

    DeezerRequest(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
