/*
 * Wraps the static DDNA singleton in instance methods, so callers can reach the SDK through one
 * object. mHaveInstance records whether initialise has run. Every method except haveInstance and
 * isStarted goes through DDNA.instance(), so initialise must be called first, or DDNA.instance()
 * throws IllegalStateException in the DDNA shown.
 */
package com.privotec.ttplugins.analyticsagents.deltadna;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Settings;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.listeners.EventListener;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;

// The one door to the DeltaDNA SDK.
public class DeltaDNABridge {
    private final TTPAppInfo mAppInfo;
    private boolean mHaveInstance;

    public DeltaDNABridge(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public boolean haveInstance() {
        return mHaveInstance;
    }

    public boolean isStarted() {
        // The short-circuit keeps DDNA.instance() from being called, and throwing, before
        // initialise.
        return mHaveInstance && DDNA.instance().isStarted();
    }

    public void initialise(DDNA.Configuration configuration, EventListener eventListener) {
        // Calling initialise again replaces the singleton, and the new instance has only this
        // listener registered.
        DDNA.initialise(configuration).register(eventListener);
        // Set only after initialise returns, so a throwing initialise leaves the flag false.
        mHaveInstance = true;
    }

    public Settings getSettings() {
        return DDNA.instance().getSettings();
    }

    public void startSdk() {
        DDNA.instance().startSdk();
    }

    public void stopSdk() {
        DDNA.instance().stopSdk();
    }

    public void recordEvent(String eventName) {
        DDNA.instance().recordEvent(eventName);
    }

    public void recordEvent(Event event) {
        DDNA.instance().recordEvent(event);
    }

    public String getRegistrationId() {
        return DDNA.instance().getRegistrationId();
    }

    public String getUserId() {
        return DDNA.instance().getUserId();
    }

    public void requestEngagement(Engagement engagement, EngageListener<Engagement> listener) {
        DDNA.instance().requestEngagement(engagement, listener);
    }
}
