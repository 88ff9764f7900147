// Stand-in for the BannersNotifier service of the SDK's banners module (not held here): it keeps whether
// banners were paused.
package com.privotec.ttplugins.stubs;

import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier;

public class StubBannersNotifier implements BannersNotifier {
    private boolean mPaused;

    @Override
    public void requestBannerAction(Action action, String requester) {
        mPaused = action == Action.PAUSE;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
