/*
 * Registers listeners that receive the TTID and hear of consent updates.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTIDProvider {
    interface Listener {
        void onReceivedTTID(String ttid);

        void onConsentUpdate();
    }

    void registerToTTID(Listener listener);
}
