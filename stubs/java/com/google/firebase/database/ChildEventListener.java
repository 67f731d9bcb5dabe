package com.google.firebase.database;

/**
 * Stand-in for firebase-database's ChildEventListener (see FirebaseDatabase). The stand-in
 * keeps no order of its own, so previousChildName is always null and onChildMoved never comes.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
