package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class TTPUtils {
    private static final String TAG = "TTPUtils";

    // "0.0.0.0.43" -> "0.0.43": a service's build version shown as its last three parts.
    public static String parseServiceVersion(String version) {
        String[] parts = version.split("\\.");
        if (parts.length <= 3) {
            return version;
        }
        return parts[parts.length - 3] + "." + parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    // puts b's keys into a and returns a; with keepExisting, a key that a already has keeps a's value.
    public static JSONObject mergeJsons(JSONObject a, JSONObject b, boolean keepExisting) {
        if (a == null) {
            a = new JSONObject();
        }
        if (b == null) {
            return a;
        }
        Iterator<String> keys = b.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (keepExisting && a.has(key)) {
                continue;
            }
            try {
                a.put(key, b.get(key));
            } catch (JSONException e) {
                Log.e(TAG, "mergeJsons: " + e.getMessage());
            }
        }
        return a;
    }
}
