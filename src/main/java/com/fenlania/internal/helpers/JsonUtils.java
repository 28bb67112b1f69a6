/*
 * Converts between org.json values and plain Java collections in both directions. toJsonValue
 * turns maps and iterables into JSONObject and JSONArray. getMap goes the other way through
 * unwrapValue, toMap and toList, which call each other so nested objects and arrays are unwrapped
 * at any depth.
 */
package com.fenlania.internal.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Utility class for converting between JSON values and Java maps and lists
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Maps become JSONObjects with their keys turned to strings. For an Iterable only Map elements
     * are converted, and other elements, nested Iterables included, go into the array as they are.
     * Any other value is returned unchanged.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            value = toJsonObject((Map) value);
        } else if (value instanceof Iterable) {
            final JSONArray array = new JSONArray();
            for (Object v : (Iterable) value) {
                if (v instanceof Map) {
                    v = toJsonObject((Map) v);
                }
                array.put(v);
            }
            value = array;
        }

        return value;
    }

    private static List<JSONObject> toList(JSONArray array) throws JSONException {
        final List list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapValue(array.get(i)));
        }

        return list;
    }

    public static Map<String, Object> getMap(JSONObject object, String key) throws JSONException {
        // getJSONObject throws JSONException when the key is absent or not an object.
        return toMap(object.getJSONObject(key));
    }

    private static JSONObject toJsonObject(Map map) throws JSONException {
        final JSONObject object = new JSONObject();
        for (Object o : map.keySet()) {
            object.put(o.toString(), toJsonValue(map.get(o)));
        }

        return object;
    }

    public static boolean isEmpty(JSONObject object) {
        // org.json returns null from names() when the object has no keys.
        return object.names() == null;
    }

    private static Object unwrapValue(Object value) throws JSONException {
        // JSONObject.NULL turns into Java null, so a JSON null reads back as a null map value or
        // list element.
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value instanceof JSONObject) {
            value = toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            value = toList((JSONArray) value);
        }

        return value;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        final Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrapValue(object.get(key)));
        }

        return map;
    }
}
