// Stand-in for the Billing service of the SDK's billing module (not held here): it answers unpaid; only a
// test's own call to setNoAdsItemPurchased marks the no-ads item bought.
package com.privotec.ttplugins.stubs;

import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

import java.util.ArrayList;
import java.util.List;

public class StubBilling implements Billing {
    private final List<TTPNoAdsItemPurchased> mListeners = new ArrayList<>();
    private boolean mNoAdsPurchased;

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return mNoAdsPurchased;
    }

    public void setNoAdsItemPurchased(boolean purchased) {
        mNoAdsPurchased = purchased;
        for (TTPNoAdsItemPurchased listener : mListeners) {
            listener.noAdsPurchased(purchased);
        }
    }
}
