// A small stand-in for the Firebase Realtime Database SDK, written for this project; it is not the SDK.
package com.google.firebase.database;

/**
 * Why a read was cancelled. The in-memory tree never cancels a read.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
