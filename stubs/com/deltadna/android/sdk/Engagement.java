// Stand-in for the DeltaDNA Android SDK (not served by any registry): an engagement request at a decision point, and the engage service's answer.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
    final String decisionPoint;
    final Params params;
    private JSONObject mJson;
    private String mError;

    public Engagement(String decisionPoint, Params params) {
        this.decisionPoint = decisionPoint;
        this.params = params;
    }

    void setResponse(JSONObject json, String error) {
        mJson = json;
        mError = error;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public String getError() {
        return mError;
    }
}
