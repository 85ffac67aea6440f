// A small stand-in for the Firebase Auth SDK, written for this project; it is not the SDK.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Email and password accounts kept in memory. Every task is already complete when returned; its
 * listeners are called on the main thread.
 */
public class FirebaseAuth {
    /** How long a sign-in counts as recent for a change of email or password. */
    static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    /**
     * This stub needs no FirebaseApp, whereas the SDK's getInstance throws IllegalStateException
     * when the default FirebaseApp has not been initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets every account and signs out, for the run and the tests. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.users.clear();
            INSTANCE.currentUser = null;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(key(email));
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(wrongPassword());
        }
        return signIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(key(email))) {
            return Tasks.forException(emailInUse());
        }
        // This stub stores any password, even one shorter than six characters, which the SDK
        // rejects with ERROR_WEAK_PASSWORD. It also never checks the email's format, where the SDK
        // fails with ERROR_INVALID_EMAIL.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28),
                email, password);
        users.put(key(email), user);
        return signIn(user);
    }

    /** Succeeds for a known email; no mail is sent. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return users.containsKey(key(email)) ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(userNotFound());
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized Task<Void> updateEmail(FirebaseUser user, String email) {
        FirebaseUser other = users.get(key(email));
        if (!isRecent(user)) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException());
        }
        if (other != null && other != user) {
            return Tasks.forException(emailInUse());
        }
        users.remove(key(user.email));
        user.email = email;
        users.put(key(email), user);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        if (!isRecent(user)) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException());
        }
        user.password = password;
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (!key(user.email).equals(key(credential.email))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."));
        }
        if (!user.password.equals(credential.password)) {
            return Tasks.forException(wrongPassword());
        }
        user.signedInAt = SystemClock.elapsedRealtime();
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        user.signedInAt = SystemClock.elapsedRealtime();
        currentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static boolean isRecent(FirebaseUser user) {
        return user.signedInAt >= 0 && SystemClock.elapsedRealtime() - user.signedInAt <= RECENT_LOGIN_MILLIS;
    }

    /**
     * This stub maps a null email to "" and looks it up like any other key. The SDK instead throws
     * IllegalArgumentException for a null or empty email before making any request.
     */
    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthException wrongPassword() {
        return new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }

    private static FirebaseAuthException emailInUse() {
        return new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.");
    }
}
