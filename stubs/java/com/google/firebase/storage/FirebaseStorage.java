// A small stand-in for the Firebase Storage SDK, written for this project; it is not the SDK.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;

/**
 * Files in folders. Reads look in the writable folder (system property "bloomtown.storage.dir",
 * default "target/storage") and then in the storage folder of the seed (system property
 * "bloomtown.seed.dir", default "stubs/seed"); writes go to the writable folder only.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Deletes every uploaded file, leaving the seed, for the run and the tests. */
    public static void reset() {
        try {
            // Never a folder that holds the seed or lies inside it.
            File writable = writableDir().getCanonicalFile();
            File seed = seedDir().getCanonicalFile().getParentFile();
            if (!writable.toPath().startsWith(seed.toPath()) && !seed.toPath().startsWith(writable.toPath())) {
                delete(writable);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File writableDir() {
        return new File(System.getProperty("bloomtown.storage.dir", "target/storage"));
    }

    static File seedDir() {
        return new File(System.getProperty("bloomtown.seed.dir", "stubs/seed"), "storage");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
