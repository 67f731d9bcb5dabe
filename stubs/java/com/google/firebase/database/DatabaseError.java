package com.google.firebase.database;

/**
 * Stand-in for firebase-database's DatabaseError (see FirebaseDatabase). The in-memory tree
 * refuses no read, so none is raised.
 */
public abstract class DatabaseError {
    public abstract String getDetails();
}
