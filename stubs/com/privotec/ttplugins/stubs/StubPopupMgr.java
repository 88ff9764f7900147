// Stand-in for the PopupMgr service of another module of the SDK (not held here): one popup at a time.
package com.privotec.ttplugins.stubs;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;

public class StubPopupMgr implements PopupMgr {
    private boolean mShowing;

    @Override
    public void onRequestShow(TTPsourceType sourceType) {}

    @Override
    public void onShow(TTPsourceType sourceType) {
        mShowing = true;
    }

    @Override
    public void onClose(TTPsourceType sourceType) {
        mShowing = false;
    }

    @Override
    public void onShowFailed(TTPsourceType sourceType) {
        mShowing = false;
    }

    @Override
    public boolean shouldShow(TTPsourceType sourceType) {
        return !mShowing;
    }
}
