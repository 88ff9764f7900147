// Stand-in for the DeltaDNA Android SDK (not served by any registry): what the user did with an image message.
package com.deltadna.android.sdk.listeners;

import org.json.JSONObject;

public interface ImageMessageResultListener {
    void onAction(String value, JSONObject params);

    void onLink(String value, JSONObject params);

    void onStore(String value, JSONObject params);

    void onCancelled();
}
