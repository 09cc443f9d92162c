// Stands in for Firebase Realtime Database's FirebaseDatabase (firebase-database): one tree in
// memory for the life of the process, and the listeners registered on it. A node is null, a
// String, Boolean, Long, Double or a non-empty Map of child nodes; a write replaces the maps along
// its path, so a snapshot never changes. Events are posted to the main looper after each change.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    static final List<Query.Registration> registrations = new CopyOnWriteArrayList<>();
    private static Object root;
    private static long lastPushTime, pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Empties the tree and drops every listener, e.g. between tests. */
    public static synchronized void reset() {
        root = null;
        registrations.clear();
    }

    static synchronized Object get(String path) {
        // The server is this process, so its clock is the local one.
        if (path.equals(".info/serverTimeOffset")) return 0.0;
        return at(root, path);
    }

    static Object at(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes each value at its path (from the root), then posts the events. */
    static void write(Map<String, Object> values) {
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) nodes.put(e.getKey(), Beans.toNode(e.getValue()));
        synchronized (FirebaseDatabase.class) {
            for (Map.Entry<String, Object> e : nodes.entrySet()) {
                root = put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
            }
        }
        post(() -> {
            for (Query.Registration r : registrations) r.refresh();
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Unique keys that sort in the order they were made: 8 characters of time, 12 of count. */
    static synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        // Firebase fills the last 12 characters with random bits, and raises them by one within
        // the same millisecond; here a running count keeps keys unique only within this process.
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, value /= 64) chars[i] = PUSH_CHARS.charAt((int) (value % 64));
        return new String(chars);
    }

    static String join(String base, String path) {
        StringBuilder result = new StringBuilder(base);
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (result.length() > 0) result.append('/');
            result.append(key);
        }
        return result.toString();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
