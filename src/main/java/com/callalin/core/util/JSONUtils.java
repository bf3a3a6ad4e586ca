package com.callalin.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns org.json values into plain Java collections: objects into HashMaps, arrays into
 * ArrayLists, JSON null into null; strings, numbers and booleans stay as they are.
 */
public class JSONUtils {

    /**
     * Recursive, so nesting depth is limited by the call stack. Key order is not kept, since
     * HashMap has none.
     */
    public static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null value keeps its key, with a null value in the map.
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a single shared instance, so an identity check is enough. Numbers
        // keep whatever type org.json parsed them to.
        return json == JSONObject.NULL ? null : json;
    }
}
