// A small stand-in for the Firebase Realtime Database SDK, written for this project; it is not the SDK.
package com.google.firebase.database;

/**
 * Gets the value at a reference, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
