// Stands in for Firebase Realtime Database's DatabaseReference (firebase-database): a path in the
// in-memory tree. Writes take effect at once; their tasks and completion listeners finish on the
// main looper after the events they cause.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        // Keys are not checked here, while Firebase throws a DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(FirebaseDatabase.join(this.path, path));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, value), null);
    }

    /** Priorities are not kept. */
    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonMap(path, value), listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Overlapping paths are simply written in map order, so a later path overwrites an earlier
        // one, while Firebase rejects an update in which one path is an ancestor of another.
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        return write(values, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private Task<Void> write(Map<String, Object> values, CompletionListener listener) {
        FirebaseDatabase.write(values);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
        return Tasks.forResult(null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
