// A small stand-in for the Firebase Realtime Database SDK, written for this project; it is not the SDK.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * A path in the in-memory tree of FirebaseDatabase, such as "orders/-Kx...".
 */
public class DatabaseReference {
    /** Slash-separated, "" for the root. */
    private final String path;

    DatabaseReference(String path) {
        this.path = FirebaseDatabase.normalize(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /** A child under a new, time-ordered key. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    /** The last part of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the value (an object is mapped with Gson); null removes it. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, FirebaseDatabase.GSON.toJsonTree(value));
        return Tasks.forResult(null);
    }

    /** Sets each child named by a key (or a relative path), leaving the other children. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    /** Posts the current value to the listener on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getKey(), FirebaseDatabase.read(path)));
            }
        });
    }
}
