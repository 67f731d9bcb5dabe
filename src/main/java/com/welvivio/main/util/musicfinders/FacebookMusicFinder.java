/*
 * Fetches the current Facebook user's music likes from the Graph API /me/music endpoint and writes
 * each returned entry to a Firebase location. search blocks until the request completes and keeps
 * the response in a field. uploadToServer reads that field, so search must run first on the same
 * instance, or response is still null.
 */
package com.welvivio.main.util.musicfinders;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.common.collect.Maps;
import com.google.firebase.database.DatabaseReference;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMusicFinder implements IMusicFinder {
    private GraphResponse response;
    private static final String TAG = "FMF";

    public FacebookMusicFinder() {
        Log.e(TAG, "FacebookMusicFinder cstr");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void search() {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/music",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        response = graphResponse;
                    }
                }

        );
        // executeAndWait blocks the calling thread until the request finishes.
        request.executeAndWait();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uploadToServer(DatabaseReference destination) {
        JSONObject jsonObject = response.getJSONObject();
        try {
            JSONArray array = jsonObject.getJSONArray("data");
            Log.d(TAG, "" + response.getJSONObject());
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Map<Object, Object> map = Maps.newHashMap();
                map.put("created_time", row.get("created_time"));
                String id = (String) row.get("id");
                map.put("id", id);
                String name = (String) row.get("name");
                map.put("name", name);

                // Each entry goes under a child keyed by its index in the data array ("0", "1" and
                // so on) and holds created_time, id and name. A JSONException stops the loop,
                // leaving earlier entries already written.
                destination.child(String.valueOf(i)).setValue(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
