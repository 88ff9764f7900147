// Stand-in for the Chartboost SDK (an ad service, not served by any registry): the callbacks it makes.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didInitialize() {}

    public void didCacheInterstitial(String location) {}

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}

    public void willDisplayInterstitial(String location) {}

    public void didDisplayInterstitial(String location) {}

    public void didDismissInterstitial(String location) {}

    public void didCloseInterstitial(String location) {}

    public void didClickInterstitial(String location) {}
}
