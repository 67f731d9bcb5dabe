package com.google.firebase.auth;

/**
 * Stand-in for firebase-auth's AuthResult (see FirebaseAuth); the app reads nothing from it.
 */
public interface AuthResult {
}
