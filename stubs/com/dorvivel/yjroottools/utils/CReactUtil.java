/*
 * Converts each value by its type, recursing through nested objects and arrays; Integer stays int,
 * any other Number becomes a double, JSONObject.NULL becomes null and anything else its toString.
 */
package com.dorvivel.yjroottools.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Replacement for the yjroottools React helpers (not served): JSON to React Native maps and arrays.
 */
public class CReactUtil {
    public static WritableMap jsonObject2WritableMap(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                map.putNull(key);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                map.putMap(key, jsonObject2WritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonArray2WritableArray((JSONArray) value));
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static WritableArray jsonArray2WritableArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value == JSONObject.NULL) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                array.pushMap(jsonObject2WritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(jsonArray2WritableArray((JSONArray) value));
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
