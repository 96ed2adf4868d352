package com.dralenia.android.routerutility.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Null-safe getters for router responses. A null object, a missing key and a JSON null all count
 * as absent, so lookups can be chained over levels that may be missing.
 */
public final class JSONObjectHelper {

    private JSONObjectHelper() {
    }

    /**
     * org.json's isNull is true both for a missing key and for JSONObject.NULL, so one check
     * covers both; a null obj counts as absent too.
     */
    private static boolean isAbsent(JSONObject obj, String key) {
        return obj == null || obj.isNull(key);
    }

    /**
     * A value org.json cannot read as a string gives defaultValue instead of an exception.
     */
    public static String getString(JSONObject obj, String key, String defaultValue) {
        if (isAbsent(obj, key)) {
            return defaultValue;
        }
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Returns null rather than throwing when obj is null, the key is missing or null, or the value
     * cannot be read as an int.
     */
    public static Integer getInteger(JSONObject obj, String key) {
        if (isAbsent(obj, key)) {
            return null;
        }
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same lookup as getInteger, with defaultValue standing in for every null case.
     */
    public static int getInt(JSONObject obj, String key, int defaultValue) {
        Integer value = getInteger(obj, key);
        return value != null ? value : defaultValue;
    }

    /**
     * An int value as text, e.g. 4505 becomes "4505".
     */
    public static String getIntString(JSONObject obj, String key, String defaultValue) {
        Integer value = getInteger(obj, key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /**
     * A value org.json cannot read as a boolean falls back to defaultValue.
     */
    public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
        if (isAbsent(obj, key)) {
            return defaultValue;
        }
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Null when obj is null, the key is missing, or the value is not an object, so lookups can
     * chain into the next level.
     */
    public static JSONObject getObject(JSONObject obj, String key) {
        return obj != null ? obj.optJSONObject(key) : null;
    }

    /**
     * Null when obj is null, the key is missing, or the value is not an array.
     */
    public static JSONArray getArray(JSONObject obj, String key) {
        return obj != null ? obj.optJSONArray(key) : null;
    }

    /**
     * Elements that are not ints are skipped, so the result holds no nulls.
     */
    public static Integer[] getIntegerArray(JSONObject obj, String key) {
        JSONArray array = getArray(obj, key);
        // A missing array gives null, while an array that is present but empty gives a zero-length
        // result, so callers can tell the two apart.
        if (array == null) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getInt(i));
            } catch (JSONException ignored) {
            }
        }
        // Skipped elements shorten the result, so indexes may not match the JSON array, e.g. [1,
        // "x", 3] gives {1, 3}.
        return list.toArray(new Integer[0]);
    }

    /**
     * Keeps positions: a JSON null element gives a null entry.
     */
    public static String[] getStringArray(JSONObject obj, String key) {
        JSONArray array = getArray(obj, key);
        if (array == null) {
            return null;
        }
        // Same length as the JSON array; elements that are not strings come back as their text.
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.isNull(i) ? null : array.optString(i);
        }
        return strings;
    }

    /**
     * Asks the router to apply a config change at once; time is the router clock in epoch seconds,
     * sent as "_apply" like the push setting does.
     */
    public static void putInstantApplyObject(JSONObject request, long time) throws JSONException {
        // Replaces any "_apply" value already in the request.
        request.put("_apply", time);
    }
}
