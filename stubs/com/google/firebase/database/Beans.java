// Part of the Firebase Realtime Database stand-in (firebase-database): turns values, maps, lists
// and beans into tree nodes and back, by Firebase's bean rules (public getters and fields,
// setters and fields to read back, @Exclude; numbers coerced to the target's type).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Beans {
    private Beans() {
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // A whole Double such as 2.0 stays a Double here, while Firebase stores it as the Long 2,
        // so getValue() may give another type there.
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(node, (String) e.getKey(), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) put(node, String.valueOf(i), list.get(i));
        } else {
            // A Collection that is not a List, such as a Set, ends up here and is read as a bean,
            // while Firebase refuses to serialize it.
            try {
                for (Method m : value.getClass().getMethods()) {
                    String name = getterName(m);
                    if (name != null) put(node, name, m.invoke(value));
                }
                for (Field f : value.getClass().getFields()) {
                    if (isProperty(f)) put(node, f.getName(), f.get(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName() + ": " + e);
            }
        }
        // A bean with no readable properties gives null here, so the write removes the value,
        // while Firebase throws a DatabaseException saying no properties to serialize were found.
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) node.put(key, child);
    }

    /** The plain Java value: maps, and lists for maps keyed 0..n like Firebase's arrays. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer i = Query.asInt((String) key);
            max = i == null || i < 0 || max == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), toJava(e.getValue()));
        return result;
    }

    static Object fromNode(Object node, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (node == null) return null;
        if (c == Object.class) return toJava(node);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (node.getClass() != (c == String.class ? String.class : Boolean.class)) throw failed(node, c);
            return node;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(node instanceof Number)) throw failed(node, c);
            Number n = (Number) node;
            // intValue and longValue wrap silently when the number is out of range, while Firebase
            // throws a DatabaseException for a value outside the target type's range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            throw failed(node, c);
        }
        if (c.isEnum()) return enumValue(c, node);
        if (Collection.class.isAssignableFrom(c)) {
            Object list = toJava(node);
            if (!(list instanceof List)) throw failed(node, c);
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < ((List<?>) list).size(); i++) {
                result.add(fromNode(((Map<?, ?>) node).get(String.valueOf(i)), args == null ? Object.class : args[0]));
            }
            return result;
        }
        if (!(node instanceof Map)) throw failed(node, c);
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                result.put((String) e.getKey(), fromNode(e.getValue(), args == null ? Object.class : args[1]));
            }
            return result;
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) set(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " could not be made from the database: " + e);
        }
    }

    /** Sets the property by its setter or public field; a value with neither is skipped. */
    private static void set(Object bean, String name, Object node) throws ReflectiveOperationException {
        for (Method m : bean.getClass().getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && m.getName().startsWith("set")
                    && !m.isAnnotationPresent(Exclude.class) && name.equals(propertyName(m.getName().substring(3)))) {
                m.invoke(bean, fromNode(node, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (isProperty(f) && f.getName().equals(name)) {
                f.set(bean, fromNode(node, f.getGenericType()));
                return;
            }
        }
    }

    private static String getterName(Method m) {
        String name = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
                || m.isBridge() || m.isAnnotationPresent(Exclude.class)) return null;
        if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) return propertyName(name.substring(3));
        boolean bool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        return bool && name.startsWith("is") && name.length() > 2 ? propertyName(name.substring(2)) : null;
    }

    private static boolean isProperty(Field f) {
        return !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class);
    }

    /** "ReporterID" becomes "reporterID", "URL" becomes "url". */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, Object node) {
        if (!(node instanceof String)) throw failed(node, c);
        return Enum.valueOf((Class<? extends Enum>) c, (String) node);
    }

    private static DatabaseException failed(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + c.getName());
    }
}
