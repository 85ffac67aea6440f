// A small stand-in for the Firebase Storage SDK, written for this project; it is not the SDK.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A path in FirebaseStorage, such as "products/roses.png". Transfers run at once; the listeners of
 * the returned tasks are called on the main thread.
 */
public class StorageReference {
    /** Slash-separated, "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Copies the stored file to the destination; fails when there is none. */
    public FileDownloadTask getFile(File destination) {
        try {
            File source = new File(FirebaseStorage.writableDir(), path);
            if (!source.isFile()) {
                source = new File(FirebaseStorage.seedDir(), path);
            }
            if (path.isEmpty() || !source.isFile()) {
                throw new FileNotFoundException("Object does not exist at location " + getPath());
            }
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    /** Stores the content of a file://, content:// or android.resource:// Uri in the writable folder. */
    public Task<Void> putFile(Uri uri) {
        try (InputStream in = open(uri)) {
            File target = new File(FirebaseStorage.writableDir(), path);
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Files are read directly, other schemes through the application's ContentResolver. */
    private static InputStream open(Uri uri) throws Exception {
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }
}
