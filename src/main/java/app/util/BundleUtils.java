package app.util;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Bundle and JSONObject conversion, for keeping a bundle as JSON text.
 */
public final class BundleUtils {
    private BundleUtils() {
    }

    /**
     * The bundle as a JSONObject: nested bundles become objects, other values go in as JSONObject
     * takes them. Null gives null.
     */
    public static JSONObject toJson(Bundle bundle) throws JSONException {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJsonValue(bundle.get(key)));
        }
        return json;
    }

    /**
     * The JSONObject as a Bundle: strings, booleans, ints, longs and doubles keep their type,
     * objects become nested bundles. Null gives null.
     */
    public static Bundle fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, fromJson((JSONObject) value));
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Bundle) {
            return toJson((Bundle) value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? value.toString() : wrapped;
    }
}
