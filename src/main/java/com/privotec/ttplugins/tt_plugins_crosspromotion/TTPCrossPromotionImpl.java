/*
 * Wraps the Chartboost SDK to cache and show one interstitial for cross promotion, always at the
 * fixed "sessionStart" location. The constructor pulls its collaborators from the service map,
 * reads the app id and signature from local configuration, and hooks into app lifecycle,
 * connectivity, billing, privacy and remote config events. Chartboost is started either at once or
 * after remote config arrives, and its didInitialize callback turns on lifecycle forwarding and
 * caching. The SDK's delegate callbacks move mStatus through NotCached, Caching, Cached and
 * Showing, and handleCaching is the one gate that asks for a new ad when every condition holds.
 * Events fan out to mListeners, which holds one host-facing delegate plus an internal one that
 * informs the popup manager and banners.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.ttplugins.tt_plugins_crosspromotion.android.TTPNativeCrossPromotionDelegate;
import com.privotec.ttplugins.tt_plugins_crosspromotion.unity.TTPUnityCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the Chartboost delegate, receiving SDK callbacks, and as the cross-promotion
 * service that other services and the host call into.
 */
public class TTPCrossPromotionImpl extends ChartboostDelegate implements CrossPromotion, TTIDProvider.Listener, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener {

    /**
     * Retry delay in milliseconds after a failed load: 30000 ms is 30 seconds before handleCaching
     * runs again.
     */
    private static final long CROSS_PROMOTION_CACHING_DELAY = 30000L;
    private static final String TAG = TTPCrossPromotionImpl.class.getSimpleName();

    // Remote config parameters
    private static final String CROSS_PROMOTION_CONFIG_NAME = "crossPromotion";
    /**
     * Keys read both from the local "crossPromotion" configuration and from the remote config
     * payload.
     */
    static final String CROSS_PROMOTION_CHARTBOOST_APP_ID = "chartboostId";
    static final String CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE = "chartboostSignature";
    /**
     * Chartboost location used for every hasInterstitial, cacheInterstitial and showInterstitial
     * call, whatever location string the caller passes to show.
     */
    private static final String CROSS_PROMOTION_CHARTBOOST_LOCATION = "sessionStart";

    /**
     * Remote parameters this service subscribes to; "disableAds" is read in onRemoteConfigReady to
     * switch the service off.
     */
    private static final String[] mRemoteParameters = new String[]{
            CROSS_PROMOTION_CHARTBOOST_APP_ID,
            CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE,
            "disableAds"};
    /**
     * Set form of mRemoteParameters, as passed to RemoteConfig.addListener.
     */
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));


    // from remote config // TODO: convert configuration to remote config instead of config
    String chartboostAppId;
    String chartboostAppSignature;
    /**
     * Set true in the constructor and cleared only by onRemoteConfigReady; while false,
     * handleCaching never requests an ad.
     */
    boolean mEnabled;
    /**
     * Becomes true only in initChartboostLifecycle, after the SDK reports didInitialize; until
     * then lifecycle events are not forwarded to Chartboost and no caching happens.
     */
    private boolean isChartboostInitialized = false;
    /**
     * True while a remote config result is pending; it holds back both initChartboost and
     * handleCaching until onRemoteConfigReady clears it.
     */
    boolean mWaitForRemote;
    /**
     * Non-null only while a post-failure retry is scheduled, which stops a second retry being
     * queued; onPaused cancels and clears it.
     */
    private Timer mTimer;
    /**
     * Starts false and is set only by the connectivity listener, so caching waits for the first
     * connectivity callback that reports a connection.
     */
    private boolean mConnected;
    private boolean mNoAdsPurchased;
    private boolean mApplicationInBG;
    /**
     * Most writes are wrapped in synchronized(this) because SDK callbacks, the retry Timer thread
     * and UI calls all update it.
     */
    private CrossPromotionStatus mStatus;

    /**
     * Every SDK event is broadcast to all of these delegates in insertion order.
     */
    private List<TTPCrossPromotionDelegate> mListeners;
    @Nullable
    private Analytics mAnalytics;
    @Nullable
    private PrivacySettings mPrivacySettings;
    private Activity mActivity;
    /**
     * Allows one click to be reported per display; processClick clears it and
     * didDisplayInterstitial sets it again.
     */
    private boolean mProcessClick;
    @Nullable
    private PopupMgr mPopupMgr;
    /**
     * Location string passed to the last show call, used only in analytics payloads with "NA" as
     * the fallback.
     */
    private String mLocation;
    private BannersNotifier mBannersNotifier;
    private TTPAppInfo mAppInfo;

    public TTPCrossPromotionImpl() {
    }

    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject serviceConfig) {
        Log.d(TAG, "CrossPromotion start.");
        mEnabled = true;

        mBannersNotifier = serviceMap.getService(BannersNotifier.class);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        // The activity is captured once here and used for every Chartboost lifecycle call and for
        // consent forwarding.
        mActivity = mAppInfo.getActivity();

        JSONObject rcConfig = serviceMap.getService(TTPConfiguration.class).getConfiguration(CROSS_PROMOTION_CONFIG_NAME);
        // With a null fallback, a missing key leaves the field null, which initChartboost and
        // cacheAd treat as empty.
        chartboostAppId = rcConfig.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
        chartboostAppSignature = rcConfig.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);
        mStatus = CrossPromotionStatus.NotCached;

        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                Log.d(TAG, "onResume: isChartboostInitialized="+ isChartboostInitialized);
                // Clearing the background flag first lets the handleCaching call below pass its
                // foreground check.
                mApplicationInBG = false;
                if(isChartboostInitialized) {
                    Chartboost.onResume(mActivity);
                    // Gives a fresh chance to cache an ad that was skipped or failed while the app
                    // was away.
                    handleCaching();
                }
            }

            @Override
            public void onPaused() {
                super.onPaused();
                // Cancelling the retry timer and setting the background flag keeps any caching
                // from starting while the app is paused.
                mApplicationInBG = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                if(isChartboostInitialized) {
                    Chartboost.onPause(mActivity);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.d(TAG, "onStart");
                if(isChartboostInitialized) {
                    Chartboost.onStart(mActivity);
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                if(isChartboostInitialized) {
                    Chartboost.onStop(mActivity);
                }
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                if(isChartboostInitialized) {
                    Chartboost.onDestroy(mActivity);
                }
            }

            @Override
            public boolean onBackPressed() {
                // When Chartboost consumes the back press, false is returned instead of the
                // default handling.
                if (isChartboostInitialized && Chartboost.onBackPressed()) {
                    return false;
                } else {
                    return super.onBackPressed();
                }
            }
        });

        mAnalytics = serviceMap.getService(Analytics.class);
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);

        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        // With remote config active, startup is deferred: onRemoteConfigReady later runs
        // initChartboost with the remote id and signature.
        if(remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);
        }

        // No remote config, or a disabled one, means Chartboost starts right away with the locally
        // configured values.
        if(!mWaitForRemote) {
            initChartboost();
        }
        if(mPrivacySettings != null) {
            ((TTIDProvider) mPrivacySettings).registerToTTID(this);
        }
        Billing billing = serviceMap.getService(Billing.class);
        if(billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // Seeds the no-ads flag from billing's current state; later changes arrive through
            // noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        } else {
            mNoAdsPurchased = false;
        }
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mListeners = new ArrayList<>();

        // Exactly one host-facing delegate is added: the messenger-based one when that service
        // exists, otherwise the native one bound to the activity.
        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityCrossPromotionDelegate(unityMessenger));
        } else {
            mListeners.add(new TTPNativeCrossPromotionDelegate(mActivity));
        }

        // Internal delegate that tells the popup manager about the interstitial and pauses banners
        // while it is on screen, resuming them on close.
        mListeners.add(new TTPCrossPromotionDelegate() {
            @Override
            public void onShown() {
                if (mPopupMgr != null) {
                    mPopupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL);
                }
                if (mBannersNotifier != null) {
                    mBannersNotifier.requestBannerAction(BannersNotifier.Action.PAUSE, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onFailedLoading(String error) {}

            @Override
            public void onClosed() {
                if (mPopupMgr != null) {
                    mPopupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);
                }
                if (mBannersNotifier != null) {
                    mBannersNotifier.requestBannerAction(BannersNotifier.Action.RESUME, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onShowFailed(String error) {
                if (mPopupMgr != null) {
                    mPopupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
                }
            }

            @Override
            public void onLoaded() {}

            @Override
            public void onClicked() {}
        });

        mApplicationInBG = false;
        mProcessClick = true;
        TTPConnectivityManager connectivityManager = serviceMap.getService(TTPConnectivityManager.class);
        // Each connectivity change stores the new state and re-runs handleCaching, so a restored
        // connection triggers caching.
        connectivityManager.addListener(new TTPConnectivityManager.Listener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                mConnected = connected;
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                handleCaching();
            }
        });

    }

    /**
     * Starts the SDK only when both the id and signature are non-empty; otherwise nothing happens
     * and didInitialize never arrives, so caching stays off.
     */
    protected void initChartboost() {
        Log.d(TAG, "initChartboost: appId="+chartboostAppId+" appSignature="+(TextUtils.isEmpty(chartboostAppSignature) ? "empty" : "***"));
        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)) {
            Log.d(TAG, "initChartboost: not initialized: key is empty");
        } else {
            // The delegate is set before starting so that didInitialize and later callbacks reach
            // this object.
            Chartboost.setDelegate(this);       // don't forget to set delegate before anything else
            setConsent();
            Chartboost.startWithAppId(mActivity, chartboostAppId, chartboostAppSignature);
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }
    }

    /**
     * Forwards consent flags derived from the privacy service; when consent is still UNKNOWN
     * nothing is forwarded, and onConsentUpdate calls this again later.
     */
    private void setConsent() {
        Log.d(TAG, "setConsent: ");
        if(mPrivacySettings != null) {
            if(mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
                Log.d(TAG, "setConsent - no consent yet.");
                return;
            }
        }

        // Mapping: UA sets the first flag, NE or PA set the second, and the last is true for any
        // consent but NE. For example PA gives cg true, pa false and lat true. Without a privacy
        // service all flags are false and the version is null.
        boolean isPaConsent = mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UA;
        boolean isCgConsent = mPrivacySettings != null && (mPrivacySettings.getConsent() == ConsentType.NE || mPrivacySettings.getConsent() == ConsentType.PA);
        String consentJson = mPrivacySettings != null ? mPrivacySettings.getVersion() : null;
        boolean isLatConsent = mPrivacySettings != null && mPrivacySettings.getConsent() != ConsentType.NE;

        TTPForwardConsentCrossPromotion.sharedInstance().setConsent(mAppInfo.getActivity(), isCgConsent, isPaConsent, consentJson, isLatConsent, mAnalytics);
    }

    /**
     * Replays onCreate, onStart and onResume because lifecycle events before initialization were
     * not forwarded, then tries the first cache.
     */
    private void initChartboostLifecycle() {
        Log.d(TAG, "initChartboostLifecycle: ");
        isChartboostInitialized = true;
        Chartboost.onCreate(mActivity);       //TODO: check if needed within the service init
        Chartboost.onStart(mActivity);
        Chartboost.onResume(mActivity);
        handleCaching();
    }

    /**
     * Status is set to Caching before the key check, so with a missing id or signature it stays
     * Caching and handleCaching will not ask again until a callback resets it to NotCached.
     */
    private void cacheAd() {
        Log.d(TAG, "cacheAd: ");
        mStatus = CrossPromotionStatus.Caching;
        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)) {
            Log.d(TAG, "cacheAd: Missing chartboost appId or signature - ad will not load");
            return;
        }

        // A request is made only when the SDK has nothing cached; the result arrives later through
        // didCacheInterstitial or didFailToLoadInterstitial.
        if(!Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
            Log.d(TAG, "cacheAd: caching...");
            Chartboost.cacheInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
            // Turns off SDK auto-caching so that new requests come only through handleCaching.
            Chartboost.setAutoCacheAds(false);
            logAnalytics("Cross Promotion Ad Request");
        } else {
            Log.d(TAG, "cacheAd: chartboost already has cached");
            // If the SDK already holds an ad, status goes straight to Cached without a
            // didCacheInterstitial callback.
            mStatus = CrossPromotionStatus.Cached;
        }
    }

    @Override
    public boolean show(String location) {
        Log.d(TAG, "show: "+location);
        TTPBreadCrumbs.writeBreadCrumb("TTPCrossPromotionImpl::show location:" + location);
        mLocation = location;
        if (isReady()) {
            if (mPopupMgr != null) {
                mPopupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
            }

            // Rechecks the SDK because mStatus can say Cached while the SDK no longer holds the
            // ad; in that case listeners get onShowFailed, status goes back to NotCached and a new
            // cache is attempted.
            if (Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
                logAnalytics("Cross Promotion Ad Impression");
                Chartboost.showInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
            } else {
                Log.e(TAG, "show:: chartboost is not loaded yet");
                for (TTPCrossPromotionDelegate listener : mListeners) {
                    listener.onShowFailed("isLoaded returned false");
                }
                synchronized (this) {
                    mStatus = CrossPromotionStatus.NotCached;
                }
                handleCaching();
                return false;
            }

            // After a successful request status becomes Showing, which blocks further shows and
            // caching until didDismissInterstitial resets it.
            synchronized (this) {
                mStatus = CrossPromotionStatus.Showing;
            }
            // Listeners receive onFailedLoading("ad spent") to mark that no cached ad remains once
            // this one is shown.
            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onFailedLoading("ad spent");
            }
            return true;
        } else {
            Log.d(TAG, "show: chartboost is not ready");
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return (mPopupMgr == null || mPopupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL)) && !mNoAdsPurchased && (mStatus == CrossPromotionStatus.Cached);
    }

    /**
     * Single gate for requesting an ad. It needs an initialized SDK and known consent, then no
     * no-ads, the app in foreground, a connection, status NotCached, no pending remote config, and
     * the service enabled.
     */
    private void handleCaching() {
        Log.d(TAG, "handleCaching: isChartboostInitialized="+isChartboostInitialized);
        if (!isChartboostInitialized) {
            Log.d(TAG, "handleCaching: chartboost not initialized");
            return;
        }

        CrossPromotionStatus status;
        // Takes a snapshot of mStatus under the lock so the checks below see one consistent value.
        synchronized (this) {
            status = mStatus;
        }
        Log.d(TAG, "handleCaching: status=" + status);
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }
        if (!mNoAdsPurchased && !mApplicationInBG && mConnected && (status == CrossPromotionStatus.NotCached) && !mWaitForRemote && mEnabled){  //TODO: check why there is no cached
            cacheAd();
        }
    }

    /**
     * Builds a "uiInteraction" event for the given action, with "NA" standing in for a null
     * location.
     */
    private void sendUiInteractionEvent(String action) {
        JSONObject params = new JSONObject();
        try {
            params.put("UIAction",action);
            params.put("UILocation",mLocation != null ? mLocation : "NA");
            params.put("UIName","chartboost");
            params.put("UIType","Popup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(mAnalytics != null) {
            mAnalytics.logEvent(6L, "uiInteraction", params, false, true);
        }
    }

    /**
     * Reports a shown Chartboost interstitial; the counters and ecpm are always sent as zero.
     */
    private void sendAdShowEvent() {
        JSONObject params = new JSONObject();
        try {
            params.put("adProvider","Chartboost");
            params.put("adType","INTERSTITIAL");
            params.put("adStatus","SHOWN");
            params.put("location",mLocation != null ? mLocation : "NA");
            params.put("rvShown",0);
            params.put("interShown",0);
            params.put("bannerShown",0);
            params.put("ecpm",0);
            params.put("incentivizedAd",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mAnalytics != null) {
            mAnalytics.logEvent(6L, "adShow", params, false, true);
        }
    }

    @Override
    public void onConsentUpdate() {
        // Forwards the new consent first, then retries caching, which handleCaching held back
        // while consent was UNKNOWN.
        setConsent();
        handleCaching();
    }

    /**
     * Reports at most one click per display, because the flag stays false until the next
     * didDisplayInterstitial.
     */
    private void processClick() {
        if (mProcessClick) {
            mProcessClick = false;
            logAnalytics("Cross Promotion Ad Click");
            sendUiInteractionEvent("Location Manager Pop Ups - Click");
            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onClicked();
            }
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.43");
    }

    @Override
    public void noAdsPurchased(boolean noAds) {
        mNoAdsPurchased = noAds;
        if (!mNoAdsPurchased) {
            handleCaching();
        } else {
            Log.v(TAG, "disabling due to noAds purchase");
            for(TTPCrossPromotionDelegate listener : mListeners) {
                listener.onFailedLoading("No Ads purchased - disabling CrossPromotion service");
            }
        }
    }

    /**
     * Event payloads depend on the name: "Ad Request" is logged without data, "Ad Is Ready" with
     * the provider, and "Ad Impression" and "Ad Click" also with the location. Any other name logs
     * nothing.
     */
    private void logAnalytics(String eventName) {

        if (mAnalytics == null || eventName == null) return;
        try {
            if (eventName.equals("Cross Promotion Ad Request")) {
                mAnalytics.logEvent(1L, eventName, null, false, true);
            }

            JSONObject eventData = new JSONObject();
            eventData.put("adProvider", "Chartboost");
            if (eventName.equals("Cross Promotion Ad Is Ready")) {
                mAnalytics.logEvent(1L, eventName, eventData, false, true);
            }

            if (eventName.equals("Cross Promotion Ad Impression") || eventName.equals("Cross Promotion Ad Click")) {
                eventData.put("location", mLocation != null ? mLocation : "NA");
                mAnalytics.logEvent(1L, eventName, eventData, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for RemoteConfig object.
     * Will be called when remote configuration is ready.
     * @param config a parsed JSON with all remote configuration. null on failure.
     */
    @Override
    public void onRemoteConfigReady(@Nullable JSONObject config) {
        Log.d(TAG, "onRemoteConfigReady: "+config);
        if(config != null) {
            // RC was ready - get the remote parameters
            boolean disable = config.optBoolean("disableAds", !mEnabled);
            mEnabled = !disable;

            String appId = config.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
            String appSignature = config.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);
            // If either key is present, both fields are replaced, so a missing partner becomes
            // null. For example {"chartboostId":"abc"} with no signature gives a null signature
            // and disables the service, as does an id of "disable".
            if (appId != null || appSignature != null) {
                chartboostAppId = appId;
                chartboostAppSignature = appSignature;
                if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature) || chartboostAppId.equals("disable")) {
                    mEnabled = false;
                }
            }

            if(!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration");
            }
        }

        Log.v(TAG, "updateConfiguration:: appId="+chartboostAppId+" appSignature="+(TextUtils.isEmpty(chartboostAppSignature) ? "empty" : "***"));
        // Cleared whatever the result, including a null config, so caching is no longer held back;
        // a null config keeps the local id and signature.
        mWaitForRemote = false;

        // When disabled, Chartboost is never started and handleCaching stays blocked by mEnabled.
        if (mEnabled) {
            initChartboost();
        }
    }

    @Override
    public void onReceivedTTID(String ttid) {
        // Do nothing - it is here only to sync initialization with other services that might need the ttid
    }

    @Override
    public void didCacheInterstitial(String location) {
        super.didCacheInterstitial(location);
        Log.d(TAG,"didCacheInterstitial: " + location);
        // Status becomes Cached even when no-ads was bought, but the ready event and onLoaded are
        // sent only without no-ads.
        synchronized (this) {
            mStatus = CrossPromotionStatus.Cached;
        }

        if (!mNoAdsPurchased) {
            logAnalytics("Cross Promotion Ad Is Ready");
            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onLoaded();
            }
        }
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(location, error);
        Log.d(TAG,"didFailToLoadInterstitial: " + parseChartboostError(error));
        // After a failure, status returns to NotCached so a later handleCaching may request again.
        synchronized (this) {
            mStatus = CrossPromotionStatus.NotCached;
        }
        for (TTPCrossPromotionDelegate listener : mListeners) {
            listener.onFailedLoading(parseChartboostError(error));
        }

        // Schedules one retry after CROSS_PROMOTION_CACHING_DELAY, only in foreground and only if
        // none is pending. The task runs on the Timer's own thread and clears mTimer before
        // calling handleCaching.
        if (!mApplicationInBG && (mTimer == null)) {
            mTimer = new Timer();
            mTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            mTimer = null;
                            handleCaching();
                        }
                    },
                    CROSS_PROMOTION_CACHING_DELAY
            );
        }
    }

    @Override
    public void didDisplayInterstitial(String location) {
        super.didDisplayInterstitial(location);
        Log.d(TAG,"didDisplayInterstitial: ");
        // Re-arms click reporting for this display before the impression events are sent and
        // listeners get onShown.
        mProcessClick = true;
        sendUiInteractionEvent("Location Manager Pop Ups - Impression");
        sendAdShowEvent();
        for (TTPCrossPromotionDelegate listener : mListeners) {
            listener.onShown();
        }
    }

    @Override
    public void didDismissInterstitial(String location) {
        super.didDismissInterstitial(location);
        Log.d(TAG,"didDismissInterstitial: ");
        // Resetting to NotCached ends the Showing state, so the delayed handleCaching below can
        // cache the next ad.
        synchronized (this) {
            mStatus = CrossPromotionStatus.NotCached;
        }
        sendUiInteractionEvent("Location Manager Pop Ups - Close");
        for (TTPCrossPromotionDelegate listener : mListeners) {
            listener.onClosed();
        }

        // Handler() binds to the calling thread's looper; caching is retried one second after the
        // dismissal.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                handleCaching();
            }
        }, 1000);
    }

    @Override
    public void didCloseInterstitial(String location) {
        super.didCloseInterstitial(location);
        Log.d(TAG,"didCloseInterstitial: ");
    }

    @Override
    public void didClickInterstitial(String location) {
        super.didClickInterstitial(location);
        Log.d(TAG,"didClickInterstitial: ");
        // Clicks go through processClick so that repeated clicks on one display are counted once.
        processClick();
    }

    @Override
    public void didInitialize() {
        super.didInitialize();
        Log.d(TAG,"didInitialize");
        // The guard keeps a repeated didInitialize from replaying the lifecycle calls and caching
        // twice.
        if(!isChartboostInitialized) {
            initChartboostLifecycle();
        }
    }

    /**
     * Turns each known impression error into readable text for logs and listeners; any other value
     * becomes "Unknown Error (NAME)" built from its enum name.
     */
    private String parseChartboostError(CBError.CBImpressionError error) {
        if (error == CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE) {
            return "Error downloading assets from Chartboost Server.";
        } else if (error == CBError.CBImpressionError.ERROR_CREATING_VIEW) {
            return "Error while creating views to display Chartboost ads.";
        } else if (error == CBError.CBImpressionError.ERROR_DISPLAYING_VIEW) {
            return "Error when trying to display view.";
        } else if (error == CBError.CBImpressionError.ERROR_PLAYING_VIDEO) {
            return "The Chartboost SDK has encountered an error while attempting to start video content.";
        } else if (error == CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED) {
            return "The Chartboost SDK is set to not show ads during the user’s first-ever session.";
        } else if (error == CBError.CBImpressionError.NO_HOST_ACTIVITY) {
            return "No current activity with Chartboost is properly integrated.";
        } else if (error == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE) {
            return "An impression is already visible or in the process of loading.";
        } else if (error == CBError.CBImpressionError.INTERNAL) {
            return "You enter NULL for your named location string.";
        } else if (error == CBError.CBImpressionError.INVALID_RESPONSE) {
            return "Invalid response from the Chartboost server.";
        } else if (error == CBError.CBImpressionError.NO_AD_FOUND) {
            return "Ad server hasn’t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.";
        } else if (error == CBError.CBImpressionError.SESSION_NOT_STARTED) {
            return "A valid Chartboost session has not been detected.";
        } else if (error == CBError.CBImpressionError.TOO_MANY_CONNECTIONS) {
            return "Too many simultaneous requests made to or from the same named location.";
        } else if (error == CBError.CBImpressionError.VIDEO_ID_MISSING) {
            return "Video URL is missing in response.";
        } else if (error == CBError.CBImpressionError.VIDEO_UNAVAILABLE) {
            return "Video is not available in cache.";
        } else if (error == CBError.CBImpressionError.WRONG_ORIENTATION) {
            return "Chartboost sends an interstitial of the wrong orientation to the device.";
        } else {
            return String.format("Unknown Error (%s)", error.name());
        }
    }

}
