/*
 * Finders run search, then uploadToServer writes results to Firebase.
 */
package com.welvivio.main.util.musicfinders;

import com.google.firebase.database.DatabaseReference;

public interface IMusicFinder {
    void search();

    void uploadToServer(DatabaseReference destination);
}
