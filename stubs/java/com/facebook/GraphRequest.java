package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest, in place of Facebook's Graph server: the request
 * goes, with the token, to the Graph base URL that the system property facebook.graph.url names
 * (tests point it at a server of their own on 127.0.0.1). An error answer, or no such setting,
 * gives a response without JSON. The parameters Bundle is not sent.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Sends the request on the calling thread and calls the callback before it returns. */
    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse(fetch());
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private JSONObject fetch() {
        String baseUrl = System.getProperty("facebook.graph.url");
        if (baseUrl == null || accessToken == null) {
            return null;
        }
        try {
            URL url = new URL(baseUrl + graphPath + "?access_token="
                    + URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
