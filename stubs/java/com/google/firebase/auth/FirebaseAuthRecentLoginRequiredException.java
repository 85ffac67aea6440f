// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

/**
 * A change of email or password was asked for too long after the last sign-in.
 */
public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException() {
        super("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication."
                + " Log in again before retrying this request.");
    }
}
