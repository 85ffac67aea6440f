// A small stand-in for the Firebase Realtime Database SDK, written for this project; it is not the SDK.
package com.google.firebase.database;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Random;

/**
 * An in-memory JSON tree, seeded once from database.json in the folder named by the system
 * property "bloomtown.seed.dir" (default "stubs/seed").
 */
public class FirebaseDatabase {
    /** Maps objects to the tree, leaving out SugarRecord's local id; whole numbers read as Long. */
    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return "com.orm.SugarRecord".equals(field.getDeclaringClass().getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .create();

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private static JsonObject root;
    private static long lastPushTime;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Drops every write; the seed is read again on the next use, for the run and the tests. */
    public static synchronized void reset() {
        root = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    /** A 20-character key: 8 for the time, 12 random; later keys sort after earlier ones. */
    static synchronized String pushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = time;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, time /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
        }
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return new String(key);
    }

    /** A copy of the value at the path, or null. */
    static synchronized JsonElement read(String path) {
        JsonElement node = root();
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            if (node == null) {
                return null;
            }
        }
        return node.deepCopy();
    }

    /** Puts a copy of the value at the path; a JSON null removes what is there. */
    static synchronized void write(String path, JsonElement value) {
        boolean remove = value.isJsonNull();
        if (path.isEmpty()) {
            root = remove || !value.isJsonObject() ? new JsonObject() : value.getAsJsonObject().deepCopy();
            return;
        }
        String[] keys = path.split("/");
        JsonObject node = root();
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement next = node.get(keys[i]);
            if (next == null || !next.isJsonObject()) {
                if (remove) {
                    return;
                }
                next = new JsonObject();
                node.add(keys[i], next);
            }
            node = next.getAsJsonObject();
        }
        if (remove) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.add(keys[keys.length - 1], value.deepCopy());
        }
    }

    private static JsonObject root() {
        if (root == null) {
            root = new JsonObject();
            File seed = new File(System.getProperty("bloomtown.seed.dir", "stubs/seed"), "database.json");
            if (seed.isFile()) {
                try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Cannot read the seed " + seed, e);
                }
            }
        }
        return root;
    }
}
