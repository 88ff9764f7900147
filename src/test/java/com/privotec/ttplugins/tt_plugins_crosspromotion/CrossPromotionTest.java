/*
 * Tests the cross-promotion module through TTPServiceManager under Robolectric with the Chartboost
 * SDK. start creates a manager from a lenient JSON configuration plus service objects, then idles
 * so start-up tasks run. The stub services record or steer what the module reaches: popup manager,
 * banners, messenger messages, billing, remote config and privacy consent. Outcomes are read from
 * isReady and show, the recorded messages, the SDK's consent, the TTPAnalyticsImpl log and, in one
 * test, the DeltaDNA test server. Several tests call the module's SDK callback methods directly.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.stubs.StubBannersNotifier;
import com.privotec.ttplugins.stubs.StubBilling;
import com.privotec.ttplugins.stubs.StubDeltaDNAServer;
import com.privotec.ttplugins.stubs.StubPopupMgr;
import com.privotec.ttplugins.stubs.StubPrivacySettings;
import com.privotec.ttplugins.stubs.StubRemoteConfig;
import com.privotec.ttplugins.stubs.StubUnityMessenger;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    /**
     * Both keys are present; the start test shows that either one alone leaves the module not
     * ready.
     */
    private static final String KEYS = "{crossPromotion: {chartboostId: 'cb-id', chartboostSignature: 'cb-signature'}}";

    private static TTPServiceManager start(String configuration, Object... services) throws Exception {
        TTPServiceManager manager = TestHost.start(new JSONObject(configuration), services);
        TestHost.idle();
        return manager;
    }

    private static CrossPromotion crossPromotion(TTPServiceManager manager) {
        return manager.getServiceMap().getService(CrossPromotion.class);
    }

    /**
     * Counts log lines under that tag that contain the name, taken as the number of analytics
     * events with that name.
     */
    private static long analyticsLogs(String eventName) {
        return ShadowLog.getLogsForTag("TTPAnalyticsImpl").stream().filter(log -> log.msg.contains(eventName)).count();
    }

    /**
     * A host activity that is also the delegate; the last test shows the module reports to it
     * directly.
     */
    public static class DelegateActivity extends Activity implements TTPCrossPromotionDelegate {
        final List<String> calls = new ArrayList<>();

        public void onShown() { calls.add("shown"); }

        public void onFailedLoading(String error) { calls.add("failedLoading " + error); }

        public void onClosed() { calls.add("closed"); }

        public void onShowFailed(String error) { calls.add("showFailed " + error); }

        public void onLoaded() { calls.add("loaded"); }

        public void onClicked() { calls.add("clicked"); }
    }

    @Test
    public void startsWithConfiguredKeysAfterForwardingConsent() throws Exception {
        // Resets the SDK's consent, so the value checked next can only come from start.
        Chartboost.setPIDataUseConsent(null, null);
        // UA consent reaches the SDK as YES_BEHAVIORAL.
        assertTrue(crossPromotion(start(KEYS, new StubPrivacySettings(ConsentType.UA, "tt-1"))).isReady());
        assertEquals(Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL, Chartboost.getPIDataUseConsent());

        assertFalse(crossPromotion(start("{crossPromotion: {chartboostId: 'cb-id'}}")).isReady());
        assertFalse(crossPromotion(start("{crossPromotion: {chartboostSignature: 'cb-signature'}}")).isReady());
    }

    @Test
    public void showWhenCachedLogsAndTellsDelegatesPopupAndBanners() throws Exception {
        StubDeltaDNAServer server = new StubDeltaDNAServer();
        try {
            StubPopupMgr popupMgr = new StubPopupMgr();
            StubBannersNotifier banners = new StubBannersNotifier();
            StubUnityMessenger unity = new StubUnityMessenger();
            JSONObject configuration = TestHost.configuration(server);
            // The configuration also holds a deltaDna section, so the show's events reach the test
            // server.
            CrossPromotion crossPromotion = crossPromotion(start(configuration.toString(), popupMgr, banners, unity));
            assertTrue(crossPromotion.isReady());

            assertTrue(crossPromotion.show("mainMenu"));
            TestHost.idle();
            // Once an ad is showing, a second show at the same location is refused and no second
            // impression is logged.
            assertFalse(crossPromotion.show("mainMenu"));
            assertEquals(1, analyticsLogs("Cross Promotion Ad Impression"));
            assertTrue(unity.messages.contains("OnCrossPromotionShown:"));
            // While the ad shows, interstitial popups are held back and banners are paused.
            assertFalse(popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL));
            assertTrue(banners.isPaused());
            TestHost.waitFor(() -> server.getEvents().size() == 2);
            // The first event is the UI interaction, an impression at mainMenu; the second is
            // adShow with the same location.
            JSONObject uiInteraction = server.getEvents().get(0).getJSONObject("eventParams");
            assertEquals("Location Manager Pop Ups - Impression", uiInteraction.getString("UIAction"));
            assertEquals("mainMenu", uiInteraction.getString("UILocation"));
            assertEquals("adShow", server.getEvents().get(1).getString("eventName"));
            assertEquals("mainMenu", server.getEvents().get(1).getJSONObject("eventParams").getString("location"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void showWithoutTheSdksAdFailsAndCachesAgain() throws Exception {
        StubUnityMessenger unity = new StubUnityMessenger();
        CrossPromotion crossPromotion = crossPromotion(start(KEYS, unity));
        // Starts the SDK again directly; show then fails with isLoaded false, and after idling the
        // module is ready again.
        Chartboost.startWithAppId(null, "cb-id", "cb-signature");
        assertFalse(crossPromotion.show("mainMenu"));
        assertTrue(unity.messages.contains("OnCrossPromotionShowFailed:isLoaded returned false"));
        TestHost.idle();
        assertTrue(crossPromotion.isReady());
    }

    @Test
    public void notCachedOrShownWhileOfflineOrPopupRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored after the device is taken offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StubPopupMgr popupMgr = new StubPopupMgr();
        CrossPromotion crossPromotion = crossPromotion(start(KEYS, popupMgr));
        // Offline, nothing is cached, so show fails.
        assertFalse(crossPromotion.show("mainMenu"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast, once the network is back, makes the module cache.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();
        assertTrue(crossPromotion.isReady());

        // An interstitial popup now showing makes the module report not ready and refuse to show.
        popupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL);
        assertFalse(crossPromotion.isReady());
        assertFalse(crossPromotion.show("mainMenu"));
    }

    @Test
    public void loadFailureTellsDelegatesAndResetsStatus() throws Exception {
        StubUnityMessenger unity = new StubUnityMessenger();
        TTPServiceManager manager = start(KEYS, unity);
        TTPCrossPromotionImpl crossPromotion = (TTPCrossPromotionImpl) crossPromotion(manager);
        // Called directly as the SDK's load-failure callback for location sessionStart.
        crossPromotion.didFailToLoadInterstitial("sessionStart", CBError.CBImpressionError.NETWORK_FAILURE);
        // Pausing keeps the module from caching again, as the pause test shows, so isReady
        // reflects the reset status.
        manager.getServiceMap().getService(TTPAppLifeCycleMgr.class).onPause();

        // The error is reported as Unknown Error followed by the SDK's code in brackets.
        assertEquals("OnCrossPromotionFailedLoading:Unknown Error (NETWORK_FAILURE)", unity.messages.get(unity.messages.size() - 1));
        assertFalse(crossPromotion.isReady());
    }

    @Test
    public void clickCountedOncePerDisplayAndDismissCachesAgain() throws Exception {
        StubPopupMgr popupMgr = new StubPopupMgr();
        StubBannersNotifier banners = new StubBannersNotifier();
        StubUnityMessenger unity = new StubUnityMessenger();
        TTPServiceManager manager = start(KEYS, popupMgr, banners, unity);
        TTPCrossPromotionImpl crossPromotion = (TTPCrossPromotionImpl) crossPromotion(manager);
        // Two displays, to show that the click count and the cache-again cycle repeat.
        for (int display = 1; display <= 2; display++) {
            assertTrue(crossPromotion.show("mainMenu"));
            TestHost.idle();
            crossPromotion.didClickInterstitial("sessionStart");
            crossPromotion.didClickInterstitial("sessionStart");
            // Two clicks per display log one click, so the total is 1 after the first display and
            // 2 after the second.
            assertEquals(display, analyticsLogs("Cross Promotion Ad Click"));

            // Back while the ad shows returns false, so the host does not go back, and the ad
            // closes.
            assertFalse(manager.getServiceMap().getService(TTPAppLifeCycleMgr.class).onBackPressed());
            TestHost.idle();
            assertTrue(unity.messages.contains("OnCrossPromotionClosed:"));
            // Closing lets popups show and banners run again.
            assertTrue(popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL));
            assertFalse(banners.isPaused());
            assertFalse(crossPromotion.isReady());
            // Caching again waits for time to pass: not ready right after the close, ready once
            // the clock moves 1 s.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(crossPromotion.isReady());
        }
        // One clicked message per display.
        assertEquals(2, unity.messages.stream().filter("OnCrossPromotionClicked:"::equals).count());
    }

    @Test
    public void remoteConfigDisablesOrStartsWithItsKeys() throws Exception {
        // Each remote configuration leaves the module not ready: disableAds, the id disable, or an
        // empty id.
        String[] disabling = {"{disableAds: true}", "{chartboostId: 'disable', chartboostSignature: 's'}",
                "{chartboostId: '', chartboostSignature: 's'}"};
        for (String remote : disabling) {
            assertFalse(remote, crossPromotion(start(KEYS, new StubRemoteConfig(new JSONObject(remote)))).isReady());
        }
        StubRemoteConfig remoteConfig = new StubRemoteConfig(new JSONObject("{chartboostId: 'rc-id', chartboostSignature: 'rc-s'}"));
        // The local configuration is empty, so the keys can only come from remote config.
        TTPServiceManager manager = TestHost.start(new JSONObject("{}"), remoteConfig);
        TTPCrossPromotionImpl crossPromotion = (TTPCrossPromotionImpl) crossPromotion(manager);
        // Before idling, the module is still waiting for remote values.
        assertTrue(crossPromotion.mWaitForRemote);
        TestHost.idle();
        // After idling it uses the remote id and is ready.
        assertEquals("rc-id", crossPromotion.chartboostAppId);
        assertTrue(crossPromotion.isReady());
    }

    @Test
    public void noAdsPurchaseDisablesAndItsLossCachesAgain() throws Exception {
        StubBilling billing = new StubBilling();
        // Purchased before start, so the module never becomes ready.
        billing.setNoAdsItemPurchased(true);
        StubUnityMessenger unity = new StubUnityMessenger();
        CrossPromotion crossPromotion = crossPromotion(start(KEYS, billing, unity));
        assertFalse(crossPromotion.isReady());

        // Losing the purchase makes the module cache again.
        billing.setNoAdsItemPurchased(false);
        TestHost.idle();
        assertTrue(crossPromotion.isReady());

        // A new purchase makes the next show fail and sends the failed-loading message with the
        // no-ads reason.
        billing.setNoAdsItemPurchased(true);
        assertFalse(crossPromotion.show("mainMenu"));
        assertTrue(unity.messages.contains("OnCrossPromotionFailedLoading:No Ads purchased - disabling CrossPromotion service"));
    }

    @Test
    public void consentUpdateForwardsConsentThenCaches() throws Exception {
        Chartboost.setPIDataUseConsent(null, null);
        StubPrivacySettings privacySettings = new StubPrivacySettings(ConsentType.UNKNOWN, "tt-1");
        CrossPromotion crossPromotion = crossPromotion(start(KEYS, privacySettings));
        // With UNKNOWN consent nothing is forwarded to the SDK and nothing is cached.
        assertFalse(crossPromotion.isReady());
        assertEquals(null, Chartboost.getPIDataUseConsent());

        // Changing consent to NE forwards NO_BEHAVIORAL to the SDK and then caches.
        privacySettings.setConsent(ConsentType.NE);
        TestHost.idle();
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.getPIDataUseConsent());
        assertTrue(crossPromotion.isReady());
    }

    @Test
    public void pauseStopsCachingResumeCachesAndBackPassesWithoutAd() throws Exception {
        TTPServiceManager manager = start(KEYS);
        TTPCrossPromotionImpl crossPromotion = (TTPCrossPromotionImpl) crossPromotion(manager);
        TTPAppLifeCycleMgr lifeCycle = manager.getServiceMap().getService(TTPAppLifeCycleMgr.class);
        // With no ad showing, back returns true and the host goes back as usual.
        assertTrue(lifeCycle.onBackPressed());
        lifeCycle.onPause();
        // While paused, neither a load failure nor a connectivity broadcast makes the module cache
        // again.
        crossPromotion.didFailToLoadInterstitial("sessionStart", CBError.CBImpressionError.NO_AD_FOUND);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();
        assertFalse(crossPromotion.isReady());

        // Resume caches again.
        lifeCycle.onResume();
        TestHost.idle();
        assertTrue(crossPromotion.isReady());
    }

    @Test
    public void nativeDelegateHandsCallbacksToTheActivity() throws Exception {
        DelegateActivity activity = Robolectric.buildActivity(DelegateActivity.class).setup().get();
        // Created directly with the delegate activity; the module reports loaded to it and nothing
        // else.
        new TTPServiceManager(activity, new JSONObject(KEYS));
        TestHost.idle();
        assertEquals(List.of("loaded"), activity.calls);
    }

    @Test
    public void serviceVersion() throws Exception {
        // The version in three-part form.
        assertEquals("0.0.43", ((TTPCrossPromotionImpl) crossPromotion(start(KEYS))).getServiceVersion());
    }
}
