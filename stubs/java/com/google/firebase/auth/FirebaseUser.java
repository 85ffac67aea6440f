// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * An account kept in memory by FirebaseAuth. Changes of email or password need a sign-in (or
 * reauthentication) less than five minutes old, measured on SystemClock.elapsedRealtime().
 */
public class FirebaseUser {
    private final String uid;
    String email;
    String password;
    /** elapsedRealtime of the last sign-in, -1 for none. */
    long signedInAt = -1;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().updateEmail(this, email);
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.getInstance().updatePassword(this, password);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }
}
