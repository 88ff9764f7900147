/*
 * Base for analytics agents. setup takes the app info, lifecycle manager and Analytics service
 * from the service map, builds local storage and a game-time manager, keeps the EventStorage it is
 * given and turns stored-events mode on, so events are stored only once setup has run. logEvent
 * lets the subclass rewrite the params through agentModifyParams, then, under the agent's lock,
 * either queues the event or hands it to agentLogEvent. endStoredMode takes the same lock, turns
 * the mode off and replays the queue in order. disableAgent silences the agent and empties the
 * queue, and the abstract hooks supply configuring, sending, rewriting and validating.
 */
package com.privotec.ttplugins.analytics;

import android.util.Log;

import androidx.annotation.Nullable;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;

import org.json.JSONObject;

import java.util.Set;

// An analytics service's agent: events go to it modified, and are stored until it leaves stored-events mode.
public abstract class TTPAnalyticsAgent implements TTIDProvider.Listener {

    public interface DDNAEngagementProvider {
        boolean requestEngagement(String decisionPoint, JSONObject params, double timeOut, Analytics.EngagementListener responseReceiver);

        boolean showImageMessage(String decisionPoint);

        void addAnalyticsListener(Analytics.DDNAListener ddnaListener);

        void addSpecialParameters(Set<String> ttpParameters);
    }

    protected JSONObject mConfig;
    protected TTPAppInfo mAppInfo;
    protected TTPLocalStorage mLocalStorage;
    protected TTPAppLifeCycleMgr mAppLifeCycleMgr;
    protected Analytics mAnalytics;
    protected TTPGameTimeManager mGameTimeManager;
    protected String mKey;
    /**
     * Set true by setup and false only by endStoredMode; logEvent reads it under the agent's lock.
     */
    protected boolean mStoreEventsMode;
    private EventStorage mEventStorage;
    private boolean mDisabled;

    public TTPAnalyticsAgent() {
    }

    protected void setup(TTPServiceManager.ServiceMap deps, EventStorage storage, JSONObject config) {
        mConfig = config;
        mEventStorage = storage;
        mAppInfo = deps.getService(TTPAppInfo.class);
        mLocalStorage = new TTPLocalStorage(mAppInfo.getActivity());
        mAppLifeCycleMgr = deps.getService(TTPAppLifeCycleMgr.class);
        mAnalytics = deps.getService(Analytics.class);
        mGameTimeManager = new TTPGameTimeManager(mLocalStorage, mAppLifeCycleMgr);
        mStoreEventsMode = true;
    }

    // reads the "key" of the agent's configuration; false when it is empty.
    protected boolean getKeyFromConfig() {
        // A missing key and an empty one both give false and leave mKey as it was.
        String key = mConfig.optString("key", "");
        if (key.isEmpty()) {
            return false;
        }
        mKey = key;
        return true;
    }

    public void logEvent(String eventName, JSONObject params, boolean ttpInternal) {
        if (mDisabled) {
            return;
        }
        // Rewritten before the mode check, so stored events already hold their final params and
        // are replayed as they are.
        params = agentModifyParams(eventName, params, ttpInternal);
        synchronized (this) {
            if (mStoreEventsMode) {
                mEventStorage.add(eventName, params);
                return;
            }
        }
        // Reached only after the mode was seen off, which endStoredMode sets in the same locked
        // block that replays the queue, so direct events never overtake stored ones.
        agentLogEvent(eventName, params);
    }

    // sends what was stored, in order, and logs directly from now on.
    protected void endStoredMode() {
        synchronized (this) {
            mStoreEventsMode = false;
            // takeAll empties the storage, so each stored event is sent once.
            for (EventStorage.StoredEvent event : mEventStorage.takeAll()) {
                agentLogEvent(event.mName, event.mParams);
            }
        }
    }

    public boolean isStoredEventsMode() {
        return mStoreEventsMode;
    }

    public void disableAgent() {
        Log.v(getName(), "disableAgent");
        mDisabled = true;
        // Queued events are dropped unsent, and logEvent returns at its first check from now on.
        mEventStorage.takeAll();
    }

    protected void validateParams(String eventName, JSONObject params) {
        if (params != null) {
            agentValidateParams(eventName, params);
        }
    }

    protected abstract boolean agentConfigure();

    protected abstract boolean agentLogEvent(String eventName, JSONObject params);

    protected abstract JSONObject agentModifyParams(String eventName, JSONObject params, boolean isTT);

    protected abstract void agentValidateParams(String eventName, JSONObject params);

    public abstract String getName();

    public abstract String getCustomerUserId();

    public abstract String getFlurryAPIKey();

    public void addExtras(JSONObject extras) {
    }

    public void removeExtras(String[] keysList) {
    }

    public void onReceivedGeo(@Nullable String geoCode) {
    }
}
