// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

/**
 * An email and password pair, made by EmailAuthProvider.getCredential.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
