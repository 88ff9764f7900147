/*
 * Turns each callback into a Unity message through the messenger. The method name is
 * "OnCrossPromotion" followed by the event, the two failure callbacks send their error text as the
 * payload, and the others send an empty string.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.unity;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

// Sends each callback to the Unity game as a message.
public class TTPUnityCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private final TTPUnityMessenger mUnityMessenger;

    /**
     * The messenger must be non-null, or every callback below throws NullPointerException.
     */
    public TTPUnityCrossPromotionDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onShown() {
        // There is no data for this event, so an empty string is sent as the payload.
        mUnityMessenger.unitySendMessage("OnCrossPromotionShown", "");
    }

    @Override
    public void onFailedLoading(String error) {
        // The error text is the payload and is handed over as is, null included.
        mUnityMessenger.unitySendMessage("OnCrossPromotionFailedLoading", error);
    }

    @Override
    public void onClosed() {
        mUnityMessenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onShowFailed(String error) {
        mUnityMessenger.unitySendMessage("OnCrossPromotionShowFailed", error);
    }

    @Override
    public void onLoaded() {
        mUnityMessenger.unitySendMessage("OnCrossPromotionLoaded", "");
    }

    @Override
    public void onClicked() {
        mUnityMessenger.unitySendMessage("OnCrossPromotionClicked", "");
    }
}
