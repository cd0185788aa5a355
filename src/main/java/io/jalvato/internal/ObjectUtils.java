package io.jalvato.internal;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectUtils {

    /**
     * Null, and strings, collections, maps, arrays and JSON values without content, count as
     * empty. Any other object, including 0 and false, is not empty.
     */
    public static boolean isEmpty(Object object) {
        if (object == null || object == JSONObject.NULL) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        if (object instanceof Param) {
            return ((Param) object).isEmpty();
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        if (object.getClass().isArray()) {
            return Array.getLength(object) == 0;
        }
        return false;
    }

    /**
     * True for the eight primitive types and their wrapper classes.
     */
    public static boolean isPrimitiveOrWrapper(Class<?> clazz) {
        return clazz.isPrimitive()
                || clazz == Boolean.class
                || clazz == Byte.class
                || clazz == Character.class
                || clazz == Short.class
                || clazz == Integer.class
                || clazz == Long.class
                || clazz == Float.class
                || clazz == Double.class;
    }
}
