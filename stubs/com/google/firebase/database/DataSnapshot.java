// Stand-in for the Firebase DataSnapshot (not served here): a key and a copied value from the tree of FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        Object plain = fit(value, type);
        if (plain != null) {
            return (T) plain;
        }
        if (!(value instanceof Map)) {
            // Firebase throws DatabaseException here instead.
            throw new ClassCastException("cannot convert " + value + " to " + type.getName());
        }
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String name = entry.getKey().toString();
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                // Only public one-argument setters are tried. A property without one, or whose
                // value does not fit it, is dropped silently, while Firebase also fills public
                // fields.
                for (Method method : type.getMethods()) {
                    Object arg = method.getName().equals(setter) && method.getParameterCount() == 1
                            ? fit(entry.getValue(), method.getParameterTypes()[0]) : null;
                    if (arg != null) {
                        method.invoke(bean, arg);
                        break;
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + type.getName() + " of " + value, e);
        }
    }

    // The value as the given type, or null if it does not fit.
    private static Object fit(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        return type.isInstance(value) ? value : null;
    }
}
