/*
 * A base class with empty defaults, so a listener overrides only the lifecycle calls it needs, as
 * TTPGameTimeManager does with onResume.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import android.content.Intent;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

public class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {}

    public void onPaused() {}

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {}

    /**
     * Defaults to true, which lets the host go on with its own back handling.
     */
    public boolean onBackPressed() {
        return true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Defaults to false, meaning not handled.
        return false;
    }
}
