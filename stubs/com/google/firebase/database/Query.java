// Stands in for Firebase Realtime Database's Query (firebase-database): children ordered by key
// or by a child's value (null < false < true < numbers < strings < maps, ties by key), kept
// between startAt and endAt; listeners get the changes of that view.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final Object NONE = new Object();
    final String path;
    private final String orderBy;
    private final Object start, end;

    Query(String path) {
        this(path, null, NONE, NONE);
    }

    private Query(String path, String orderBy, Object start, Object end) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String child) {
        // A second orderBy call just replaces the first here, while Firebase throws when a query
        // is ordered twice.
        return new Query(path, FirebaseDatabase.join("", child), start, end);
    }

    /** Priorities are not kept, so this is the order by key. */
    public Query orderByPriority() {
        return new Query(path, null, start, end);
    }

    public Query startAt(String value) {
        // Calling startAt or equalTo a second time just replaces the bound here, while Firebase
        // throws on a repeated startAt or equalTo.
        return new Query(path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        add(new Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        add(new Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        add(new Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        for (Registration r : FirebaseDatabase.registrations) {
            if (r.value == listener && r.query.path.equals(path)) FirebaseDatabase.registrations.remove(r);
        }
    }

    public void removeEventListener(ChildEventListener listener) {
        for (Registration r : FirebaseDatabase.registrations) {
            if (r.child == listener && r.query.path.equals(path)) FirebaseDatabase.registrations.remove(r);
        }
    }

    private static void add(Registration r) {
        FirebaseDatabase.registrations.add(r);
        FirebaseDatabase.post(r::refresh);
    }

    DataSnapshot snapshot() {
        Object node = FirebaseDatabase.get(path);
        if (orderBy == null && start == NONE && end == NONE || !(node instanceof Map)) return new DataSnapshot(getRef(), node, null);
        Map<?, ?> children = (Map<?, ?>) node;
        List<String> keys = new ArrayList<>();
        for (Object key : children.keySet()) {
            Object value = sortValue(children, (String) key);
            if ((start == NONE || compare(value, start) >= 0) && (end == NONE || compare(value, end) <= 0)) keys.add((String) key);
        }
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0 : compare(sortValue(children, a), sortValue(children, b));
            return c != 0 ? c : compareKeys(a, b);
        });
        Map<String, Object> kept = new HashMap<>();
        for (String key : keys) kept.put(key, children.get(key));
        return new DataSnapshot(getRef(), kept.isEmpty() ? null : kept, keys);
    }

    private Object sortValue(Map<?, ?> children, String key) {
        return orderBy == null ? key : FirebaseDatabase.at(children.get(key), orderBy);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    static Integer asInt(String key) {
        try {
            return key.matches("0|-?[1-9]\\d{0,9}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A listener on a query; refresh compares the view with what the listener last got. */
    static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        private final boolean once;
        private boolean delivered;
        private Object lastValue;
        private Map<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        void refresh() {
            if (!FirebaseDatabase.registrations.contains(this)) return;
            DataSnapshot snapshot = query.snapshot();
            if (value != null) {
                if (delivered && Objects.equals(lastValue, snapshot.node)) return;
                delivered = true;
                lastValue = snapshot.node;
                if (once) FirebaseDatabase.registrations.remove(this);
                value.onDataChange(snapshot);
                return;
            }
            Map<String, Object> last = lastChildren;
            lastChildren = new LinkedHashMap<>();
            for (DataSnapshot s : snapshot.getChildren()) lastChildren.put(s.getKey(), s.node);
            for (Map.Entry<String, Object> e : last.entrySet()) {
                if (!lastChildren.containsKey(e.getKey()) && FirebaseDatabase.registrations.contains(this)) {
                    child.onChildRemoved(new DataSnapshot(snapshot.getRef().child(e.getKey()), e.getValue(), null));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : lastChildren.entrySet()) {
                DataSnapshot s = new DataSnapshot(snapshot.getRef().child(e.getKey()), e.getValue(), null);
                if (!FirebaseDatabase.registrations.contains(this)) return;
                if (!last.containsKey(e.getKey())) child.onChildAdded(s, previous);
                else if (!last.get(e.getKey()).equals(e.getValue())) child.onChildChanged(s, previous);
                previous = e.getKey();
            }
        }
    }
}
