/*
 * Holds a job's extras as one JSON object: the no-argument constructor starts empty, the String
 * constructor parses what saveToJson wrote (and throws JSONException on bad text), the puts turn
 * JSONException into the unchecked IllegalArgumentException, and the gets fall back to the given
 * default.
 */
package com.android.pushlocal.job.util.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job's extras, kept as JSON so that JobManager can store them with the request.
 */
public final class PersistableBundleCompat {
    private final JSONObject values;

    public PersistableBundleCompat() {
        values = new JSONObject();
    }

    public PersistableBundleCompat(String json) throws JSONException {
        values = new JSONObject(json);
    }

    public void putInt(String key, int value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putString(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * optInt also turns a number stored as a string into an int, and gives defaultValue when the
     * key is absent or the value cannot be read as a number.
     */
    public int getInt(String key, int defaultValue) {
        return values.optInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public String saveToJson() {
        return values.toString();
    }
}
