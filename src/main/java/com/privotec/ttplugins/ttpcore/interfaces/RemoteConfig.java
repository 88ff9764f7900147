/*
 * Remote configuration contract: a listener registers for a set of parameter names and later
 * receives the configuration, which may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Set;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(@Nullable JSONObject config);
    }

    boolean isEnabled();

    void addListener(Listener listener, Set<String> parameters);
}
