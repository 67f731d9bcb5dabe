package com.google.firebase.database;

/**
 * Stand-in for firebase-database's ServerValue (see FirebaseDatabase).
 */
public class ServerValue {

    /** Written as the time of the write, in milliseconds. */
    public static final Object TIMESTAMP = new Object();
}
