// A small stand-in for the Firebase Realtime Database SDK, written for this project; it is not the SDK.
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A copy of the value at one place in the tree, taken when the listener was called.
 */
public class DataSnapshot {
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** False for a missing value, as for an empty node. */
    public boolean exists() {
        return value != null && !value.isJsonNull() && !(value.isJsonObject() && value.getAsJsonObject().size() == 0);
    }

    /** The children in the order they were first written. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** The value mapped onto the class with Gson, or null when there is none. */
    public <T> T getValue(Class<T> valueType) {
        return exists() ? FirebaseDatabase.GSON.fromJson(value, valueType) : null;
    }

    /** The value as Map, List, String, Long, Double or Boolean, or null when there is none. */
    public Object getValue() {
        return exists() ? FirebaseDatabase.GSON.fromJson(value, Object.class) : null;
    }
}
