/*
 * Forwards each of the six callbacks unchanged to the activity given at construction, but only
 * when that activity implements TTPCrossPromotionDelegate; otherwise every callback does nothing.
 * The check is made once, in the constructor.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.android;

import android.app.Activity;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;

// Hands each callback to the game's activity when it implements TTPCrossPromotionDelegate.
public class TTPNativeCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    /**
     * Null when the activity did not implement the interface. Holds the activity for as long as
     * this delegate lives.
     */
    private final TTPCrossPromotionDelegate mGameDelegate;

    public TTPNativeCrossPromotionDelegate(Activity activity) {
        // Decided once. An activity that does not implement the interface turns every method below
        // into a no-op, even if callbacks arrive later.
        mGameDelegate = activity instanceof TTPCrossPromotionDelegate ? (TTPCrossPromotionDelegate) activity : null;
    }

    @Override
    public void onShown() {
        if (mGameDelegate != null) {
            mGameDelegate.onShown();
        }
    }

    @Override
    public void onFailedLoading(String error) {
        if (mGameDelegate != null) {
            // The error text is passed through as received, null included.
            mGameDelegate.onFailedLoading(error);
        }
    }

    @Override
    public void onClosed() {
        if (mGameDelegate != null) {
            mGameDelegate.onClosed();
        }
    }

    @Override
    public void onShowFailed(String error) {
        if (mGameDelegate != null) {
            mGameDelegate.onShowFailed(error);
        }
    }

    @Override
    public void onLoaded() {
        if (mGameDelegate != null) {
            mGameDelegate.onLoaded();
        }
    }

    @Override
    public void onClicked() {
        if (mGameDelegate != null) {
            mGameDelegate.onClicked();
        }
    }
}
