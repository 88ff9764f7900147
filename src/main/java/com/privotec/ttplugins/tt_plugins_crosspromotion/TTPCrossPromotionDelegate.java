/*
 * Callbacks for a cross-promotion's loading, showing, clicks and closing, with error text for the
 * two failure cases.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

public interface TTPCrossPromotionDelegate {
    void onShown();

    void onFailedLoading(String error);

    void onClosed();

    void onShowFailed(String error);

    void onLoaded();

    void onClicked();
}
