// Stand-in for the RemoteConfig service of the SDK's remote-config module (not held here): it answers each
// listener, on the main looper, with the values it holds of the parameters that listener asked for.
package com.privotec.ttplugins.stubs;

import android.os.Handler;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class StubRemoteConfig implements RemoteConfig {
    private final JSONObject mValues;

    public StubRemoteConfig(JSONObject values) {
        mValues = values;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void addListener(final Listener listener, final Set<String> parameters) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject answer = new JSONObject();
            for (String parameter : parameters) {
                try {
                    answer.putOpt(parameter, mValues.opt(parameter));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            listener.onRemoteConfigReady(answer);
        });
    }
}
