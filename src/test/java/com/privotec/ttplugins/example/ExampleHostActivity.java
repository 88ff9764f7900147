/*
 * onCreate parses the JSON configuration from the intent extra, builds TTPServiceManager with this
 * activity and fetches the lifecycle manager from its service map. Each later Activity callback
 * forwards to that manager. Start and resume forward after super; pause, stop and destroy forward
 * before it. Back presses and activity results reach the default handling only as the manager
 * decides.
 */
package com.privotec.ttplugins.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

// The host's part: creates TTPServiceManager with its configuration and forwards its lifecycle.
public class ExampleHostActivity extends Activity {
    public static final String EXTRA_CONFIGURATION = "configuration";

    TTPServiceManager mServiceManager;
    private TTPAppLifeCycleMgr mAppLifeCycleMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mServiceManager = new TTPServiceManager(this, new JSONObject(getIntent().getStringExtra(EXTRA_CONFIGURATION)));
        } catch (JSONException e) {
            // Bad JSON fails creation outright rather than leaving the host without a manager.
            throw new IllegalArgumentException(e);
        }
        mAppLifeCycleMgr = mServiceManager.getServiceMap().getService(TTPAppLifeCycleMgr.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppLifeCycleMgr.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppLifeCycleMgr.onResume();
    }

    @Override
    protected void onPause() {
        mAppLifeCycleMgr.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mAppLifeCycleMgr.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAppLifeCycleMgr.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // True lets the default back handling run; the cross-promotion tests show false while an
        // ad is showing.
        if (mAppLifeCycleMgr.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mAppLifeCycleMgr.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
