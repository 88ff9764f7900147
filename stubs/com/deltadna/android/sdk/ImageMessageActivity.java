// Stand-in for the DeltaDNA Android SDK (not served by any registry): shows an image message; a tap on the image ends it
// with the image's action, back cancels it.
package com.deltadna.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.deltadna.android.sdk.listeners.ImageMessageResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessageActivity extends Activity {
    static final String EXTRA_IMAGE = "image";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_VALUE = "value";
    static final String EXTRA_PARAMS = "params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView view = new ImageView(this);
        byte[] image = getIntent().getByteArrayExtra(EXTRA_IMAGE);
        if (image != null) {
            view.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        // Any tap on the image ends the message with the single action of the whole image, unlike
        // the DeltaDNA SDK's image messages, whose buttons can each carry their own action.
        view.setOnClickListener(v -> {
            Intent result = new Intent(getIntent());
            result.removeExtra(EXTRA_IMAGE);
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(view);
    }

    public static void handleResult(int resultCode, Intent data, ImageMessageResultListener listener) {
        if (resultCode != RESULT_OK || data == null) {
            listener.onCancelled();
            return;
        }
        String value = data.getStringExtra(EXTRA_VALUE);
        JSONObject params;
        try {
            params = new JSONObject(data.getStringExtra(EXTRA_PARAMS));
        } catch (JSONException e) {
            params = new JSONObject();
        }
        switch (String.valueOf(data.getStringExtra(EXTRA_TYPE))) {
            case "action":
                listener.onAction(value, params);
                break;
            case "link":
                listener.onLink(value, params);
                break;
            case "store":
                listener.onStore(value, params);
                break;
            default:
                listener.onCancelled();
        }
    }
}
