// Stand-in for the DeltaDNA Android SDK (not served by any registry): records events to the collect service and asks
// the engage service for engagements, over HTTP, as the SDK does; each event is sent as it is recorded.
package com.deltadna.android.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.listeners.EventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DDNA {
    private static final String TAG = "deltaDNA";
    private static DDNA sInstance;

    public static class Configuration {
        final Application application;
        final String environmentKey;
        final String collectUrl;
        final String engageUrl;
        String clientVersion;

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
            this.application = application;
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }
    }

    private final Configuration mConfiguration;
    /**
     * This stub never reads these settings, so changing them has no effect, unlike the DeltaDNA
     * SDK, which applies its settings.
     */
    private final Settings mSettings = new Settings();
    private final List<EventListener> mListeners = new ArrayList<>();
    private final ExecutorService mNetwork = Executors.newSingleThreadExecutor();
    private final String mUserId;
    private String mSessionId;
    private boolean mStarted;

    private DDNA(Configuration configuration) {
        mConfiguration = configuration;
        SharedPreferences preferences = configuration.application.getSharedPreferences("com.deltadna.android.sdk", 0);
        String userId = preferences.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("userId", userId).apply();
        }
        mUserId = userId;
    }

    public static synchronized DDNA initialise(Configuration configuration) {
        sInstance = new DDNA(configuration);
        return sInstance;
    }

    public static synchronized DDNA instance() {
        if (sInstance == null) {
            throw new IllegalStateException("DDNA is not initialised");
        }
        return sInstance;
    }

    public DDNA register(EventListener listener) {
        mListeners.add(listener);
        return this;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public synchronized DDNA startSdk() {
        mStarted = true;
        mSessionId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener listener : mListeners) {
                listener.onSessionConfigured(false);
            }
        });
        return this;
    }

    public synchronized DDNA stopSdk() {
        mStarted = false;
        return this;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRegistrationId() {
        // Always null in this stub. The DeltaDNA SDK returns the id last set through
        // setRegistrationId.
        return null;
    }

    public DDNA recordEvent(String name) {
        return recordEvent(new Event(name));
    }

    public synchronized DDNA recordEvent(Event event) {
        if (!mStarted) {
            Log.w(TAG, "SDK has not been started, dropping event " + event.name);
            return this;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("eventName", event.name)
                    .put("userID", mUserId)
                    .put("sessionID", mSessionId)
                    .put("eventUUID", UUID.randomUUID().toString())
                    .put("eventTimestamp", System.currentTimeMillis())
                    .put("eventParams", event.params.json);
            final String body = new JSONObject().put("eventList", new JSONArray().put(json)).toString();
            mNetwork.submit(() -> {
                try {
                    post(mConfiguration.collectUrl, body).disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to send event " + event.name + ": " + e);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Failed to record event " + event.name + ": " + e);
        }
        return this;
    }

    // the engage service's answer is handed to the listener on the main looper.
    public <E extends Engagement> DDNA requestEngagement(final E engagement, final EngageListener<E> listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mNetwork.submit(() -> {
            try {
                String body = new JSONObject()
                        .put("userID", mUserId)
                        .put("sessionID", mSessionId)
                        .put("decisionPoint", engagement.decisionPoint)
                        .put("flavour", "engagement")
                        .put("parameters", engagement.params.json)
                        .toString();
                HttpURLConnection connection = post(mConfiguration.engageUrl, body);
                int code = connection.getResponseCode();
                if (code < 400) {
                    engagement.setResponse(new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8)), null);
                } else {
                    engagement.setResponse(null, code + " " + new String(read(connection.getErrorStream()), StandardCharsets.UTF_8));
                }
                mainHandler.post(() -> listener.onCompleted(engagement));
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> listener.onError(e));
            }
        });
        return this;
    }

    private HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + mConfiguration.environmentKey).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
