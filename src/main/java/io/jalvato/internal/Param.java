/*
 * Collects key-value pairs in a HashMap and turns them into a JSONObject for request bodies. The
 * put overloads convert JsonConvertible values and lists to JSON as they are stored. The maybePut
 * variants leave the map untouched when the value is empty, so callers can chain optional fields.
 * Which overload runs depends on the compile-time type of the argument: a Param whose static type
 * is Object is stored as the Param itself, not as JSON.
 */
package io.jalvato.internal;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Param implements JsonConvertible {
    /**
     * A later put with the same key replaces the earlier value, and key order in the JSON output
     * follows the HashMap rather than insertion order.
     */
    private HashMap<String, Object> paramMap = new HashMap<>();

    public Param put(String key, Object value) {
        paramMap.put(key, value);
        return this;
    }

    public Param put(String key, JsonConvertible value) {
        if (value == null) {
            // call put(String, Object) explicitly
            return put(key, (Object)null);
        }

        put(key, value.toJson());

        return this;
    }

    public Param put(String key, List<? extends JsonConvertible> objects) {
        if (objects == null) {
            // call put(String, Object) explicitly
            return put(key, (Object)null);
        }

        JSONArray array = new JSONArray();
        for (JsonConvertible object : objects) {
            array.put(object.toJson());
        }

        put(key, array);

        return this;
    }

    public Param maybePut(String key, Object maybeObject) {
        if (ObjectUtils.isEmpty(maybeObject)) {
            return this;
        }

        put(key, maybeObject);

        return this;
    }

    public Param maybePut(String key, JsonConvertible maybeJsonConvertible) {
        if (maybeJsonConvertible == null) {
            return this;
        }

        JSONObject json = maybeJsonConvertible.toJson();
        if (json == null || json.length() == 0) {
            return this;
        }

        put(key, maybeJsonConvertible);

        return this;
    }

    /**
     * Drops each element whose JSON is null or {}. For three elements where one yields {}, the
     * stored array has two entries; if every element is dropped, the key is not added at all.
     */
    public Param maybePut(String key, List<? extends JsonConvertible> maybeJsonConvertibles) {
        if (maybeJsonConvertibles == null) {
            return this;
        }

        JSONArray array = new JSONArray();
        for (JsonConvertible object : maybeJsonConvertibles) {
            JSONObject json = object.toJson();
            if (json == null || json.length() == 0) {
                continue;
            }

            array.put(json);
        }

        if (array.length() == 0) {
            return this;
        }

        put(key, array);

        return this;
    }

    public Object get(String key) {
        return paramMap.get(key);
    }

    public boolean isEmpty() {
        return paramMap.isEmpty();
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(paramMap);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
