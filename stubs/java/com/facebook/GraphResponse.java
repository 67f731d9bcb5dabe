package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse (see GraphRequest).
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The parsed answer, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
