/*
 * Lets a caller ask for banners to be paused or resumed, naming itself as the requester.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface BannersNotifier {
    enum Action {PAUSE, RESUME}

    void requestBannerAction(Action action, String requester);
}
