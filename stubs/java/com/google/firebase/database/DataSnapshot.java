package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for firebase-database's DataSnapshot (see FirebaseDatabase): the data at one place
 * as it was when the event was raised.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    public String getKey() {
        return key;
    }

    /** A String, Long, Double, Boolean, a Map of children, or null where there is no data. */
    public Object getValue() {
        return value;
    }

    /** Numbers are converted to Long or Double; any other mismatch throws ClassCastException. */
    public <T> T getValue(Class<T> type) {
        Object converted = value;
        if (type == Long.class && value instanceof Number) {
            converted = ((Number) value).longValue();
        } else if (type == Double.class && value instanceof Number) {
            converted = ((Number) value).doubleValue();
        }
        return type.cast(converted);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            childKey = segment;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
