package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration != null ? configuration : new JSONObject();
    }

    // the configuration's section of that name; empty when it has none.
    public JSONObject getConfiguration(String name) {
        JSONObject section = mConfiguration.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }
}
