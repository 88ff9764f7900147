// Stand-in for the Chartboost SDK (an ad service, not served by any registry): a plain stand-in that starts,
// caches an interstitial per location, shows it and closes it on back press, calling its delegate on the
// main looper as the SDK does. It shows no ad and reaches no server.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public enum CBPIDataUseConsent {NO_BEHAVIORAL, YES_BEHAVIORAL}

    private static ChartboostDelegate sDelegate;
    private static final Set<String> sCached = new HashSet<>();
    private static String sShowing;
    private static CBPIDataUseConsent sConsent;

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        sCached.clear();
        sShowing = null;
        post(() -> sDelegate.didInitialize());
    }

    public static void setLoggingLevel(CBLogging.Level level) {}

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        sConsent = consent;
    }

    public static CBPIDataUseConsent getPIDataUseConsent() {
        return sConsent;
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {}

    public static void cacheInterstitial(String location) {
        post(() -> {
            sCached.add(location);
            sDelegate.didCacheInterstitial(location);
        });
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void showInterstitial(String location) {
        if (sCached.remove(location)) {
            sShowing = location;
            post(() -> sDelegate.didDisplayInterstitial(location));
        }
    }

    // closes a showing ad: true when there was one.
    public static boolean onBackPressed() {
        final String location = sShowing;
        if (location == null) {
            return false;
        }
        sShowing = null;
        post(() -> {
            sDelegate.didDismissInterstitial(location);
            sDelegate.didCloseInterstitial(location);
        });
        return true;
    }

    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}
}
