// Stand-in for the DeltaDNA Android SDK (not served by any registry): an event's or an engagement's parameters.
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Params {
    final JSONObject json;

    public Params() {
        this(new JSONObject());
    }

    public Params(JSONObject json) {
        this.json = json;
    }

    public Params put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
