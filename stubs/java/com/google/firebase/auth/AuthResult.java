// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

/**
 * The result of a sign-in or of creating an account.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
