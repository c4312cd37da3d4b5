// Stand-in for the Firebase Realtime Database (not served here): an in-memory tree for the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // The root value is kept under the key "", so every path has a parent map.
    private final Map<String, Object> top = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    // Test hook: empties the tree and forgets every child listener.
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.top.clear();
            INSTANCE.watches.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object read(String path) {
        Object node = top;
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    /**
     * Registers without firing onChildAdded for children already present, unlike Firebase, which
     * reports each existing child first.
     */
    synchronized void watch(String path, ChildEventListener listener) {
        watches.add(new Watch(path, listener));
    }

    void write(String path, Object value) {
        Object tree = toTree(value);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<Watch> hit = new ArrayList<>();
            List<Object> before = new ArrayList<>();
            for (Watch watch : watches) {
                if (within(path, watch.path) || within(watch.path, path)) {
                    hit.add(watch);
                    before.add(read(watch.path));
                }
            }
            put(top, segments(path), 0, tree);
            for (int i = 0; i < hit.size(); i++) {
                diff(hit.get(i).listener, children(before.get(i)), children(read(hit.get(i).path)), events);
            }
        }
        if (!events.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> events.forEach(Runnable::run));
        }
    }

    /**
     * previousChildName is always null and onChildMoved is never called, whereas Firebase passes
     * the preceding sibling's key and reports moves.
     */
    private static void diff(ChildEventListener listener, Map<String, Object> old, Map<String, Object> now, List<Runnable> events) {
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            if (!old.containsKey(child.getKey())) {
                events.add(() -> listener.onChildAdded(snapshot, null));
            } else if (!Objects.equals(old.get(child.getKey()), child.getValue())) {
                events.add(() -> listener.onChildChanged(snapshot, null));
            }
        }
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                events.add(() -> listener.onChildRemoved(snapshot));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> keys, int i, Object value) {
        String key = keys.get(i);
        if (i == keys.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (value == null && !(child instanceof Map)) {
            return;
        }
        Map<String, Object> map = child instanceof Map ? (Map<String, Object>) child : new TreeMap<>();
        put(map, keys, i + 1, value);
        if (map.isEmpty()) {
            node.remove(key);
        } else {
            node.put(key, map);
        }
    }

    private static List<String> segments(String path) {
        List<String> keys = new ArrayList<>(Collections.singletonList(""));
        if (!path.isEmpty()) {
            keys.addAll(Arrays.asList(path.split("/")));
        }
        return keys;
    }

    private static boolean within(String inner, String outer) {
        return outer.isEmpty() || inner.equals(outer) || inner.startsWith(outer + "/");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        // TreeMap orders keys as plain strings; Firebase puts integer-like keys first, in numeric
        // order.
        Map<String, Object> map = new TreeMap<>();
        children(value).forEach((key, child) -> map.put(key, copy(child)));
        return map;
    }

    // Turns a value into what the tree holds: String, Long, Double, Boolean or a Map of those (null if empty).
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, child) -> putChild(map, String.valueOf(key), toTree(child)));
        } else {
            // Only public getters are read; Firebase also serializes public fields.
            for (Method getter : value.getClass().getMethods()) {
                String key = property(getter);
                if (key != null) {
                    try {
                        putChild(map, key, toTree(getter.invoke(value)));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot read " + getter, e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    // "getFooBar"/"isFooBar" -> "fooBar"; null for anything that is not a stored getter.
    private static String property(Method method) {
        String name = method.getName();
        boolean bool = method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class;
        int start = name.startsWith("get") ? 3 : name.startsWith("is") && bool ? 2 : 0;
        if (start == 0 || name.length() == start || name.equals("getClass") || method.getParameterCount() != 0
                || method.getReturnType() == void.class || Modifier.isStatic(method.getModifiers())
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        return Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
    }

    private static final class Watch {
        final String path;
        final ChildEventListener listener;

        Watch(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
