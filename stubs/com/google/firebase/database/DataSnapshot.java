// Stands in for Firebase Realtime Database's DataSnapshot (firebase-database): an unchanging node
// of the in-memory tree, with its children in key order or in the order of the query that made it.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object node;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Beans.toJava(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Beans.fromNode(node, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) Beans.fromNode(node, ((ParameterizedType) typeIndicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.at(node, FirebaseDatabase.join("", path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>();
            if (node instanceof Map) for (Object key : ((Map<?, ?>) node).keySet()) keys.add((String) key);
            keys.sort(Query::compareKeys);
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : keys) children.add(new DataSnapshot(ref.child(key), ((Map<?, ?>) node).get(key), null));
        return children;
    }
}
