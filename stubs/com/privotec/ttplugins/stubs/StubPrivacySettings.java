// Stand-in for the PrivacySettings / TTIDProvider service of the SDK's privacy module (not held here): it
// answers each listener with its TTID, and a test can change the consent, which tells the listeners.
package com.privotec.ttplugins.stubs;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;

import java.util.ArrayList;
import java.util.List;

public class StubPrivacySettings implements PrivacySettings, TTIDProvider {
    private final List<Listener> mListeners = new ArrayList<>();
    private final String mTTID;
    private ConsentType mConsent;

    public StubPrivacySettings(ConsentType consent, String ttid) {
        mConsent = consent;
        mTTID = ttid;
    }

    @Override
    public ConsentType getConsent() {
        return mConsent;
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public void registerToTTID(Listener listener) {
        mListeners.add(listener);
        listener.onReceivedTTID(mTTID);
    }

    public void setConsent(ConsentType consent) {
        mConsent = consent;
        for (Listener listener : mListeners) {
            listener.onConsentUpdate();
        }
    }
}
