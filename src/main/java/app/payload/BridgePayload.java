/*
 * Wraps one org.json JSONObject that bridge code builds with chained put calls and reads back with
 * getters that take a default. Values go through wrap on the way in, so nested payloads become
 * JSON objects and collections become arrays. Every getter treats a missing key and a JSON null
 * alike and returns the caller's default.
 */
package app.payload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * The JSON object that every part of the bridge passes around. put takes the value first, then the
 * key; a BridgePayload value nests as an object and a collection as an array.
 */
public final class BridgePayload {
    public final JSONObject json;

    public BridgePayload() {
        json = new JSONObject();
    }

    /**
     * Bad JSON throws IllegalArgumentException.
     */
    public BridgePayload(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            // Catching NullPointerException as well means a null text also ends as this
            // IllegalArgumentException rather than escaping as an NPE.
            throw new IllegalArgumentException("Invalid JSON payload", e);
        }
    }

    public BridgePayload(Map map) {
        json = new JSONObject();
        for (Object entry : map.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            // Each value goes through put and so through wrap; a later key whose text equals an
            // earlier one overwrites it.
            put(pair.getValue(), String.valueOf(pair.getKey()));
        }
    }

    /**
     * Converts recursively: null becomes JSONObject.NULL so the key is kept, a BridgePayload gives
     * its own live JSONObject rather than a copy, and a collection becomes a JSONArray of wrapped
     * items, e.g. List.of(1, null) gives [1,null]; anything else is stored as it is.
     */
    public static Object wrap(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof BridgePayload) return ((BridgePayload) value).json;
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) array.put(wrap(item));
            return array;
        }
        return value;
    }

    public BridgePayload put(Object value, String key) {
        try {
            // JSONObject.put throws for a null key and for a NaN or infinite double; both are
            // rethrown unchecked, naming the key.
            json.put(key, wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON value for " + key, e);
        }
        return this;
    }

    public BridgePayload putBoolean(String key, boolean value) {
        return put(value, key);
    }

    /**
     * Missing keys and JSON null give the default.
     */
    public String optString(String key, String defaultValue) {
        // isNull is true for a missing key and for JSON null, so {"a":null} gives the default
        // rather than the text "null" that optString alone would return.
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.isNull(key) ? defaultValue : json.optBoolean(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        // optLong also converts numeric text, so "5" reads as 5, and text that is not a number
        // gives the default.
        return json.isNull(key) ? defaultValue : json.optLong(key, defaultValue);
    }

    /**
     * The get variants only delegate to the opt ones, so unlike JSONObject's own getters they
     * never throw for a missing key.
     */
    public String getString(String key, String defaultValue) {
        return optString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return optBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return optLong(key, defaultValue);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
