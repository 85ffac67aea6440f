// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

/**
 * A failed auth request, with an error code such as ERROR_WRONG_PASSWORD.
 */
public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
