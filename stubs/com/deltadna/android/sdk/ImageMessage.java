// Stand-in for the DeltaDNA Android SDK (not served by any registry): an engagement's image message. prepare downloads
// its image; show opens ImageMessageActivity for a result. The image's "action" ({"type", "value"}) is what a
// tap on it does.
package com.deltadna.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageMessage {
    public interface PrepareListener {
        void onPrepared(ImageMessage imageMessage);

        void onError(Throwable cause);
    }

    private final JSONObject mImage;
    private final JSONObject mParameters;
    private byte[] mImageBytes;

    private ImageMessage(JSONObject json) {
        mImage = json.optJSONObject("image");
        JSONObject parameters = json.optJSONObject("parameters");
        mParameters = parameters != null ? parameters : new JSONObject();
    }

    // an image message for an engagement whose answer has an "image", else null.
    public static ImageMessage create(Engagement engagement) {
        JSONObject json = engagement.getJson();
        return json != null && json.optJSONObject("image") != null ? new ImageMessage(json) : null;
    }

    public void prepare(final PrepareListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mImage.optString("url")).openConnection();
                if (connection.getResponseCode() != 200) {
                    throw new IOException("image download failed: " + connection.getResponseCode());
                }
                mImageBytes = DDNA.read(connection.getInputStream());
                mainHandler.post(() -> listener.onPrepared(this));
            } catch (IOException e) {
                mainHandler.post(() -> listener.onError(e));
            }
        }).start();
    }

    public void show(Activity activity, int requestCode) {
        JSONObject action = mImage.optJSONObject("action");
        Intent intent = new Intent(activity, ImageMessageActivity.class)
                .putExtra(ImageMessageActivity.EXTRA_IMAGE, mImageBytes)
                .putExtra(ImageMessageActivity.EXTRA_TYPE, action != null ? action.optString("type") : "dismiss")
                .putExtra(ImageMessageActivity.EXTRA_VALUE, action != null ? action.optString("value") : "")
                .putExtra(ImageMessageActivity.EXTRA_PARAMS, mParameters.toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
