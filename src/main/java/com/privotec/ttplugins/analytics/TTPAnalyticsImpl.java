/*
 * Builds the analytics layer from the configuration's analytics section. It puts itself into the
 * service map under Analytics, creates a DeltaDNA agent only when a deltaDna section exists,
 * registers itself and each agent for the TTID, and disables an agent whose agentConfigure fails.
 * Each agent is keyed by a target bit, and logEvent gives each matching agent its own copy of the
 * params. Engagement, image-message, listener and special-parameter calls go to the first agent
 * that implements DDNAEngagementProvider, and extras go to every agent. After construction, a task
 * on the main looper reads the network country once and hands it to every agent.
 */
package com.privotec.ttplugins.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.analyticsagents.deltadna.DeltaDNAAgent;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// The Analytics service: hands each event to the agents whose target bit is set.
public class TTPAnalyticsImpl implements Analytics, TTIDProvider.Listener {
    private static final String TAG = "TTPAnalyticsImpl";

    /**
     * Keyed by target bit. LinkedHashMap keeps insertion order, which is the order agents receive
     * events and the order getEngagementProvider searches them.
     */
    private final Map<Long, TTPAnalyticsAgent> mAgents = new LinkedHashMap<>();
    /**
     * Null until onReceivedTTID runs, and getTTIDorNA reports "NA" until then.
     */
    private String mTTID;

    public TTPAnalyticsImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        // Done before any agent is built, so the map already holds this service when the agents
        // below are constructed from it.
        serviceMap.put(Analytics.class, this);
        TTIDProvider ttidProvider = serviceMap.getService(TTIDProvider.class);
        if (ttidProvider != null) {
            // When no module supplies a TTIDProvider, neither this class nor the agents get a
            // TTID, and getTTIDorNA stays "NA".
            ttidProvider.registerToTTID(this);
        }
        JSONObject deltaDnaConfig = config.optJSONObject("deltaDna");
        if (deltaDnaConfig != null) {
            // The agent gets both its own deltaDna section and the whole analytics section.
            mAgents.put(DELTA_DNA, new DeltaDNAAgent(serviceMap, new EventStorage(), deltaDnaConfig, config));
        }
        for (TTPAnalyticsAgent agent : mAgents.values()) {
            if (ttidProvider != null) {
                ttidProvider.registerToTTID(agent);
            }
            // A failed agent is disabled but stays in mAgents, so the loops in this class still
            // reach it. What it does with those calls is up to the agent.
            if (!agent.agentConfigure()) {
                agent.disableAgent();
            }
        }
        // posted, so that the game can add its listeners first.
        final Context context = serviceMap.getService(TTPAppInfo.class).getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getSystemService can return null, hence the check. A null result flows on as a
                // null geo code.
                String geoCode = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
                // A missing or empty country ISO becomes null, and any other value is upper-cased
                // with Locale.ROOT, so "us" becomes "US" whatever the device locale.
                geoCode = TextUtils.isEmpty(geoCode) ? null : geoCode.toUpperCase(Locale.ROOT);
                for (TTPAnalyticsAgent agent : mAgents.values()) {
                    agent.onReceivedGeo(geoCode);
                }
            }
        });
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal) {
        Log.d(TAG, "logEvent: " + eventName + " targets=" + targets);
        for (Map.Entry<Long, TTPAnalyticsAgent> entry : mAgents.entrySet()) {
            // A bitwise test: targets 2 (DELTA_DNA) reaches the agent keyed 2, targets 0 reaches
            // none, and targets 3 reaches agents keyed 1 and 2.
            if ((targets & entry.getKey()) != 0) {
                try {
                    // The round trip through toString gives each agent its own JSONObject, so one
                    // agent's changes can't reach the caller or another agent. A null params value
                    // stays null. A JSONException skips only this agent, because the catch sits
                    // inside the loop.
                    entry.getValue().logEvent(eventName, params != null ? new JSONObject(params.toString()) : null, ttpInternal);
                } catch (JSONException e) {
                    Log.e(TAG, "logEvent: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String getTTIDorNA() {
        return mTTID != null ? mTTID : "NA";
    }

    @Override
    public String getPsdkVersion() {
        return TTPServiceManager.getTTPVersion();
    }

    /**
     * Returns the first provider in insertion order, or null when none exists, as when the config
     * had no deltaDna section.
     */
    private TTPAnalyticsAgent.DDNAEngagementProvider getEngagementProvider() {
        for (TTPAnalyticsAgent agent : mAgents.values()) {
            if (agent instanceof TTPAnalyticsAgent.DDNAEngagementProvider) {
                return (TTPAnalyticsAgent.DDNAEngagementProvider) agent;
            }
        }
        return null;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject params, double timeOut, EngagementListener listener) {
        TTPAnalyticsAgent.DDNAEngagementProvider provider = getEngagementProvider();
        if (provider == null) {
            // Without a provider, the listener is answered at once, on the caller's thread, with
            // two nulls, and false is returned. The listener must therefore be non-null.
            listener.onRequestEngagementComplete(null, null);
            return false;
        }
        return provider.requestEngagement(decisionPoint, params, timeOut, listener);
    }

    @Override
    public boolean showImageMessage(String decisionPoint) {
        TTPAnalyticsAgent.DDNAEngagementProvider provider = getEngagementProvider();
        // False when no provider exists, without any other effect.
        return provider != null && provider.showImageMessage(decisionPoint);
    }

    @Override
    public void addAnalyticsListener(DDNAListener listener) {
        TTPAnalyticsAgent.DDNAEngagementProvider provider = getEngagementProvider();
        if (provider != null) {
            // Dropped silently when no provider exists, so the listener gets no callbacks at all.
            provider.addAnalyticsListener(listener);
        }
    }

    @Override
    public void addSpecialParameters(Set<String> ttpParameters) {
        TTPAnalyticsAgent.DDNAEngagementProvider provider = getEngagementProvider();
        if (provider != null) {
            // Dropped silently when no provider exists.
            provider.addSpecialParameters(ttpParameters);
        }
    }

    @Override
    public void addExtras(JSONObject extras) {
        // Reaches disabled agents too, since they remain in mAgents.
        for (TTPAnalyticsAgent agent : mAgents.values()) {
            agent.addExtras(extras);
        }
    }

    @Override
    public void removeExtras(String[] keysList) {
        for (TTPAnalyticsAgent agent : mAgents.values()) {
            agent.removeExtras(keysList);
        }
    }

    @Override
    public void onReceivedTTID(String ttid) {
        mTTID = ttid;
    }

    @Override
    public void onConsentUpdate() {
    }
}
