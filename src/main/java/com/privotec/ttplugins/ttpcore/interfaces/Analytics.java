/*
 * The analytics service contract, which TTPAnalyticsImpl implements and registers under this
 * interface. Events are routed by a target bitmask, while engagement, image-message and listener
 * calls go to a DeltaDNA provider.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Set;

public interface Analytics {
    /**
     * A target bit, so it must stay distinct from other target values. logEvent matches agents
     * with targets & key, so targets 2 reaches the agent keyed DELTA_DNA.
     */
    long DELTA_DNA = 2L;

    interface DDNAListener {
        void onDeltaDNAReady(boolean success);

        void onImageMessageAction(String decisionPoint, String action, JSONObject params);

        void onImageMessageDismissed(String decisionPoint);

        void onImageMessageFetchingCompleted(String decisionPoint, boolean success, String error);
    }

    interface EngagementListener {
        void onRequestEngagementComplete(String decisionPoint, JSONObject response);
    }

    void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal);

    String getTTIDorNA();

    String getPsdkVersion();

    boolean requestEngagement(String decisionPoint, JSONObject params, double timeOut, EngagementListener listener);

    boolean showImageMessage(String decisionPoint);

    void addAnalyticsListener(DDNAListener listener);

    void addSpecialParameters(Set<String> ttpParameters);

    void addExtras(JSONObject extras);

    void removeExtras(String[] keysList);
}
