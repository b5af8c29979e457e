/*
 * Converts plain Java values to JSON text through org.json's wrapping. It also parses a JSONObject
 * back into nested HashMaps and ArrayLists, with fromJson and fromJsonValue calling each other for
 * each nested object or array.
 */
package json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON text and plain Java values (maps, lists, arrays, strings, numbers).
 */
public final class JsonConverter {

    private JsonConverter() {
    }

    public static String toJson(Object value) throws JSONException {
        // wrap returns null for a value it cannot convert, and that is turned into a JSONException
        // instead of producing text. A null argument is wrapped as JSONObject.NULL, so
        // toJson(null) gives "null".
        Object json = JSONObject.wrap(value);
        if (json == null)
            throw new JSONException("Not convertible to JSON: " + value);
        return json.toString();
    }

    /**
     * Gives null for null, nested objects as maps and arrays as lists.
     */
    public static Map<String, Object> fromJson(JSONObject json) {
        if (json == null)
            return null;
        Map<String, Object> map = new HashMap<>();
        // The HashMap does not keep the key order of the JSON text.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject)
            return fromJson((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(fromJsonValue(array.opt(i)));
            return list;
        }
        // JSON null becomes Java null, so a key with a null value stays in the map with null.
        // Strings, numbers and booleans pass through as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
