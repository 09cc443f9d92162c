// Stands in for Firebase Storage's StorageReference (firebase-storage): a path whose bytes are
// kept in a file under the app's cache dir; its download URL is that file's file: Uri.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        StringBuilder result = new StringBuilder(this.path);
        for (String name : path.split("/")) {
            if (!name.isEmpty()) result.append(result.length() > 0 ? "/" : "").append(name);
        }
        return new StorageReference(result.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), bytes, null);
    }

    /**
     * The metadata is dropped here, unlike Firebase, which stores it with the object.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return putBytes(bytes);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(file(), null, uri);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return putFile(uri);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // A missing object fails with FileNotFoundException here, where Firebase gives a
        // StorageException with ERROR_OBJECT_NOT_FOUND.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(new File(context().getCacheDir(), "firebase-storage"), path);
    }

    static Context context() {
        return ActivityThread.currentApplication();
    }
}
