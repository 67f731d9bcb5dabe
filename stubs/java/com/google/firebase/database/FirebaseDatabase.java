/*
 * Keeps the whole database as one in-memory tree, which set rebuilds by copying along the written
 * path, then posts value or child events for each registered path whose data changed.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database, not
 * served). One in-memory tree per process, shared by every reference as the server is shared by
 * every device. As with the real database, an event carries the data as it was when the event
 * was raised and is delivered later, on the main thread.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    /** Nested TreeMaps with String, Long, Double and Boolean leaves; never changed in place. */
    private Object root;
    private boolean online = true;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** From now on no event reaches a listener, as when the device has lost its connection. */
    public synchronized void goOffline() {
        // The real SDK still raises events for local writes while offline; here raise drops every
        // event, so no listener sees later writes.
        online = false;
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            before.add(get(registration.path));
        }
        root = with(root, path, 0, normalize(value));
        for (int i = 0; i < registrations.size(); i++) {
            Registration registration = registrations.get(i);
            Object after = get(registration.path);
            if (!Objects.equals(before.get(i), after)) {
                raise(registration, before.get(i), after);
            }
        }
    }

    synchronized void addListener(List<String> path, Object listener, boolean once) {
        Registration registration = new Registration(path, listener);
        raise(registration, null, get(path));
        if (!once) {
            registrations.add(registration);
        }
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private void raise(final Registration registration, Object before, Object after) {
        if (!online) {
            return;
        }
        final String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        final List<Runnable> events = new ArrayList<>();
        if (registration.listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(key, after);
            final ValueEventListener listener = (ValueEventListener) registration.listener;
            events.add(() -> listener.onDataChange(snapshot));
        } else {
            final ChildEventListener listener = (ChildEventListener) registration.listener;
            Map<String, Object> oldChildren = children(before);
            Map<String, Object> newChildren = children(after);
            for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
                if (!newChildren.containsKey(child.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    events.add(() -> listener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                Object old = oldChildren.get(child.getKey());
                if (old == null) {
                    events.add(() -> listener.onChildAdded(snapshot, null));
                } else if (!old.equals(child.getValue())) {
                    events.add(() -> listener.onChildChanged(snapshot, null));
                }
            }
        }
        mainHandler.post(() -> {
            for (Runnable event : events) {
                if (registration.active) {
                    event.run();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** Returns a copy of node with value at path; empty maps are dropped, as the server drops them. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        // Children sort in plain string order, so "10" comes before "2", unlike the server, which
        // orders integer keys numerically.
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value == ServerValue.TIMESTAMP) {
            return System.currentTimeMillis();
        }
        if (value instanceof Map || value instanceof List) {
            // A list is stored as a map keyed "0", "1" and so on and reads back as a Map, where
            // the real getValue() can give a List.
            TreeMap<String, Object> map = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putNormalized(map, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    putNormalized(map, String.valueOf(i), list.get(i));
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // The real SDK also stores custom objects through their fields and getters; this stub
        // refuses any other type.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    private static void putNormalized(Map<String, Object> map, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) {
            map.put(key, normalized);
        }
    }

    private static final class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
