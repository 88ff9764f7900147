/*
 * Decides, for each user and app run, whether DeltaDNA reporting is turned on, and then passes
 * events and decision-point engagement requests to the SDK through a bridge. setup restores
 * persisted flags (activated, disabled, LTV-only, events from all sessions) and applies markers
 * left by an earlier PSDK install. agentConfigure combines those flags with the geo code, two
 * country allowlists and a percentage lottery, and onReceivedGeo runs it again once the geo
 * arrives. After the SDK starts, agentLogEvent limits LTV-only users to a fixed set of event names
 * and queues events on a single-thread executor. requestEngagement races the SDK against a timer
 * and falls back to responses cached per decision point in local storage; it also prepares image
 * messages that showImageMessage displays and onActivityResult reports to DDNA listeners.
 */
package com.privotec.ttplugins.analyticsagents.deltadna;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.ImageMessage;
import com.deltadna.android.sdk.ImageMessageActivity;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.listeners.EventListener;
import com.deltadna.android.sdk.listeners.ImageMessageResultListener;
import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as an analytics agent and as the engagement provider. The in-memory user flags below
 * mirror keys in mLocalStorage, so any change to one side must keep the two in step, or the next
 * app run will decide differently from this one.
 */
public class DeltaDNAAgent extends TTPAnalyticsAgent implements TTPAnalyticsAgent.DDNAEngagementProvider{

    private static final String TAG = "DeltaDNAAgent";

    /**
     * Seconds between background uploads; passed to setBackgroundEventUploadRepeatRateSeconds once
     * the SDK starts.
     */
    private static final int FLUSH_RATE = 30;

    /**
     * One key with two uses: the lottery percentage in mConfig, and the marker looked up in the
     * "psdkDeltaDna" shared preferences to detect earlier PSDK DeltaDNA data.
     */
    private static final String USER_ENABLE_PERCENTAGE = "activateUsers";
    /**
     * Config arrays of geo codes. A country in the first list gets all events. A country only in
     * the second list gets only the names in mLtvOnlyEventNames.
     */
    private static final String CONFIG_KEY_COUNTRIES_ALL_EVENTS = "countriesAllEvents";
    private static final String CONFIG_KEY_COUNTRIES_LTV_ONLY = "countriesLTVOnly";

    public static final String EXCLUDE_FROM_AB_TEST_EVENT = "excludeFromABTest";

    private static final String ACTIVATE_ALL_USERS = "activateAllUsers";

    public static final String PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS = "haveEventsFromAllSessions";
    public static final String PERSISTENT_KEY_IS_USER_DISABLED = "isUserDisabled";
    public static final String PERSISTENCY_KEY_IS_USER_ACTIVATED = "isUserActivated";
    public static final String PERSISTENCY_KEY_IS_USER_LTV_ONLY = "isUserLtvOnly";
    public static final String PERSISTENCY_KEY_RECEIVED_NON_NIL_GEO = "receivedNonNilGeo";

    public static final String STORAGE_EXCLUDE_FROM_AB_TEST_SENT = "excludeFromABTestSent";

    private static final String COLLECT_HOSTNAME="collectUrl";
    private static final String ENGAGE_HOSTNAME="engageUrl";


    /**
     * The only event names an LTV-only user sends. The list includes abTest and
     * EXCLUDE_FROM_AB_TEST_EVENT, so the agent's own engagement bookkeeping events still pass the
     * filter.
     */
    private static final String[] mLtvOnlyEventValues = {"adShow", "transaction", "appsFlyerAttribution",
            "abTest", "gameEnded", "gameStarted", "newUser", "clientDevice", EXCLUDE_FROM_AB_TEST_EVENT, "subscriptionStarted"};
    private static final Set<String> mLtvOnlyEventNames = new HashSet<>(Arrays.asList(mLtvOnlyEventValues));

    /**
     * State for the session-start A/B decision point. Sent becomes true on the first request, and
     * over becomes true when that request completes or times out. Requests that arrive between
     * those two moments wait in the pending set and receive the same response. The set is
     * copy-on-write, so a callback thread can iterate it while another thread adds to it.
     */
    private boolean mIsABEngagementSent;
    private boolean mIsABEngagementOver;
    private Set<Analytics.EngagementListener> mABTestPendingListeners;

    /**
     * Single thread, so recorded events reach the bridge in submission order and never on the
     * caller's thread.
     */
    private ExecutorService mExecutionPool;
    private EventListener mDDNAEventListener;
    public static final String AB_TEST_TT_PLUGINS_DECISION_POINT = "abTestOnSessionStart";
    protected List<Analytics.DDNAListener> mDDNAListeners;
    private TTPSessionMgr mSessionMgr;

    /**
     * Stays null until onReceivedGeo runs, and also stays null when the geo service returns no
     * code. mDidGeoServiceReturn tells these two cases apart.
     */
    protected String mGeoCode;
    private Set<String> mAllowedCountriesGeoCodes;
    private Set<String> mAllowedCountriesGeoCodesLtvOnly;
    private JSONObject mExtras;
    protected DeltaDNABridge mDDNABridge;
    protected boolean mUserIsActivated;
    protected boolean mUserWasDisabled;
    protected boolean mLtvOnly;
    protected boolean mActivateAllUsers;
    protected boolean mHaveEventsForAllSessions;

    /**
     * Holds engagement responses and exclusion decisions that survive app runs. The image map
     * gains an entry only after an image message has been prepared successfully.
     */
    protected RequestEngagementCachedResponses mRequestEngagementCachedResponses;
    private Map<String, ImageMessage> mDecisionPointToImageMessageMap;

    /**
     * Non-null while an image message is on screen. showImageMessage refuses a second message
     * until an onActivityResult callback resets this field to null.
     */
    private String mCurrentlyShownImageMessageDecisionPoint = null;
    private int IMAGE_ACTIVITY_REQUEST_CODE = 0x778;

    /**
     * Both fields are set only by onReceivedGeo. The second one is true only in the run where the
     * first non-null geo ever arrives, and it drives the LTV-only downgrade in agentConfigure.
     */
    protected boolean mDidGeoServiceReturn = false;
    protected boolean mIsFirstTimeWithNonNilGeo = false;

    private boolean mDebugMode = false;


    /**
     * Skips setup, so every field that setup creates stays null until a subclass calls setup
     * itself.
     */
    protected DeltaDNAAgent() {
        super();
        mLtvOnly = false;
    }

    public DeltaDNAAgent(TTPServiceManager.ServiceMap deps, EventStorage storage, @NonNull JSONObject config, @NonNull JSONObject additionalConfigs) {
        super();

        mLtvOnly = false;
        setup(deps, storage, config, additionalConfigs);
    }

    /**
     * A null array gives an empty set. A country list missing from the config therefore matches no
     * geo at all.
     */
    private Set<String> setFromArray(JSONArray array) {
        Set<String> returnSet = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                returnSet.add(value);
            }
        }
        return returnSet;
    }

    /**
     * setup always creates a new bridge, so a bridge set here before setup is replaced. Call this
     * only after setup.
     */
    void setDDNABridge(DeltaDNABridge ddnaBridge) {
        this.mDDNABridge = ddnaBridge;
    }


    /**
     * Relies on mAppInfo, mLocalStorage, mConfig and mAppLifeCycleMgr being available once
     * super.setup returns, so that call must come first.
     */
    protected void setup(TTPServiceManager.ServiceMap deps, EventStorage storage, @NonNull JSONObject config, JSONObject additionalConfigs) {

        super.setup(deps, storage, config);
        mDDNAListeners = new ArrayList<>();
        // additionalConfigs may be null here; in that case debug mode stays off.
        if (additionalConfigs != null) {
            mDebugMode = additionalConfigs.optBoolean("debug", false);
        }

        mDDNABridge = new DeltaDNABridge(this.mAppInfo);

        mRequestEngagementCachedResponses = new RequestEngagementCachedResponses(this, mLocalStorage, mAppInfo);

        mExtras = new JSONObject();
        mExecutionPool = Executors.newSingleThreadExecutor();
        mAppLifeCycleMgr.register(new AppLifeCycleListener());

        // Persisted flags are read first so the PSDK checks below can override them. Those
        // overrides live only in memory; mUserIsActivated is written back only when agentConfigure
        // later starts the SDK.
        mUserIsActivated = mLocalStorage.getBoolean(PERSISTENCY_KEY_IS_USER_ACTIVATED, false);

        mUserWasDisabled = mLocalStorage.getBoolean(PERSISTENT_KEY_IS_USER_DISABLED, false);
        mLtvOnly = mLocalStorage.getBoolean(PERSISTENCY_KEY_IS_USER_LTV_ONLY, false);
        // In case PSDK marker we saved exists, we attempt to take into account
        // previce PSDK config json. We only support the case where we were disabled
        // in the users past in PSDK and he did not get any active keys aftwerwards.
        if (mLocalStorage.hasKey("psdkFirstInstall")) {
            // in case theres is no previous DDNA, then current PSDK version disables the smae.
            if(getPSDKDdnaKeyFromPersistency() == null) {
                // The PSDK left a marker but no DeltaDNA data, so a user who was never activated
                // is treated as disabled for this run.
                if(!mUserIsActivated) {
                    Log.d(TAG, "Disabling Delta DNA SDK, since PSDK marker already marked it.");
                    mUserWasDisabled = true;
                }
            }
            else {
                // PSDK DeltaDNA data exists. The user stays disabled only if the PSDK lock or an
                // empty key says so; otherwise the user counts as already activated and skips the
                // lottery.
                if(this.shouldDisableAccordingToPrevPSDK()) {
                    mUserWasDisabled = true;
                }
                else {
                    Log.d(TAG, "Enabling Delta DNA SDK, since we found previouse PSDK keys for DDNA, User should continue reporting.");
                    // we also mark him as instantly activated, since have previous DNNA records in PSDK.
                    mUserIsActivated = true;
                }
            }
        }
        // Missing lists become empty sets, and each shouldEnableGeo check then returns false for
        // them.
        mAllowedCountriesGeoCodes = this.setFromArray(mConfig.optJSONArray(CONFIG_KEY_COUNTRIES_ALL_EVENTS));
        mAllowedCountriesGeoCodesLtvOnly = this.setFromArray(mConfig.optJSONArray(CONFIG_KEY_COUNTRIES_LTV_ONLY));

        mActivateAllUsers = mConfig.optBoolean(ACTIVATE_ALL_USERS, false);

        mSessionMgr = deps.getService(TTPSessionMgr.class);
        boolean firstRunAfterConvertFromPSDK = mLocalStorage.getBoolean("firstRunAfterConvertFromPSDK", false);
        // From session 1 on, the persisted flag is used as stored. Session 0, or the first run
        // after a PSDK conversion, counts as a fresh start: the flag becomes true and the
        // conversion marker is cleared, so later runs read the persisted value instead.
        if(mSessionMgr.getSessionNumber() > 0 && !firstRunAfterConvertFromPSDK)
        {
            mHaveEventsForAllSessions = mLocalStorage.getBoolean(PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS, false);
        }
        else {
            // first session, or first session after conversion from PSDK
            mHaveEventsForAllSessions = true;
            mLocalStorage.setBoolean(PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS, true);
            mLocalStorage.setBoolean("firstRunAfterConvertFromPSDK", false);
        }
        // Created before any engagement request can add pending A/B listeners.
        mABTestPendingListeners = new CopyOnWriteArraySet<>();
        // A second lifecycle listener whose only job is to route onActivityResult to this agent;
        // its onResume and onPaused just call super.
        deps.getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {

            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return DeltaDNAAgent.this.onActivityResult(requestCode, resultCode, data);
            }
        });

        // Filled by image-message preparation in requestEngagement and read by showImageMessage.
        mDecisionPointToImageMessageMap = new HashMap<>();
    }

    /**
     * Returns false if decisionPoint is null, if no prepared message exists for it, or if another
     * message is already on screen. A shown message stays in the map, so the same decision point
     * can be shown again after it is dismissed.
     */
    @Override
    public boolean showImageMessage(String decisionPoint) {
        if(decisionPoint == null) {
            return false;
        }

        ImageMessage imageMessage = mDecisionPointToImageMessageMap.get(decisionPoint);
        if(imageMessage == null) {
            return false;
        }

        if(mCurrentlyShownImageMessageDecisionPoint != null) {
            return false;
        }
        mCurrentlyShownImageMessageDecisionPoint = decisionPoint;
        imageMessage.show(mAppInfo.getActivity(), IMAGE_ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Handles only IMAGE_ACTIVITY_REQUEST_CODE and returns true for it; any other code returns
     * false. Each result callback notifies every DDNA listener and then clears
     * mCurrentlyShownImageMessageDecisionPoint, so that showImageMessage accepts another message.
     */
    private boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_ACTIVITY_REQUEST_CODE) {
            ImageMessageActivity.handleResult(resultCode, data, new ImageMessageResultListener() {
                @Override
                public void onAction(String name, JSONObject args) {
                    Log.d(TAG, "ImageMessage OnAction:" + name + " params:" + args.toString());
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageAction(mCurrentlyShownImageMessageDecisionPoint, name, new JSONObject());
                    }
                    // Dismissal is reported after the action, so listeners receive the action
                    // first and the close second.
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageDismissed(mCurrentlyShownImageMessageDecisionPoint);
                    }
                    mCurrentlyShownImageMessageDecisionPoint = null;
                }

                @Override
                public void onLink(String url, JSONObject args) {
                    Log.d(TAG, "ImageMessage onLink:" + url + " params:" + args.toString());
                    // The link target is passed to listeners under "url", and the action name is
                    // "link".
                    JSONObject actionParams = new JSONObject();
                    try {
                        actionParams.put("url", url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageAction(mCurrentlyShownImageMessageDecisionPoint, "link", actionParams);
                    }
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageDismissed(mCurrentlyShownImageMessageDecisionPoint);
                    }
                    mCurrentlyShownImageMessageDecisionPoint = null;
                }

                @Override
                public void onStore(String storeLink, JSONObject args) {
                    Log.d(TAG, "ImageMessage onStore:" + storeLink + " params:" + args.toString());
                    // The store link is passed under "storelink", and the action name is "store".
                    JSONObject actionParams = new JSONObject();
                    try {
                        actionParams.put("storelink", storeLink);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageAction(mCurrentlyShownImageMessageDecisionPoint, "store", actionParams);
                    }
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageDismissed(mCurrentlyShownImageMessageDecisionPoint);
                    }
                    mCurrentlyShownImageMessageDecisionPoint = null;
                }

                @Override
                public void onCancelled() {
                    Log.d(TAG, "ImageMessage onCancelled");
                    for(Analytics.DDNAListener listener : mDDNAListeners) {
                        listener.onImageMessageDismissed(mCurrentlyShownImageMessageDecisionPoint);
                    }
                    mCurrentlyShownImageMessageDecisionPoint = null;
                }
            });
            return true;
        }
        return false;
    }


    /**
     * Returns true only when the PSDK "ddnaLock" flag is set, or when the cached PSDK
     * configuration holds analytics.deltaDna.key as an empty string. A missing file, an unreadable
     * file, bad JSON or a missing section returns false, so a user is never disabled on uncertain
     * data.
     */
    private boolean shouldDisableAccordingToPrevPSDK()
    {
        // deal with case there is ddnaLock, if so, this always dissables regardless.
        TTPLocalStorage psdkStorage = new TTPLocalStorage(mAppInfo.getActivity());
        boolean isLocked = psdkStorage.getBoolean("ddnaLock", false);
        if(isLocked) {
            Log.v(TAG, "Disabling Delta DNA since was already disabled in psdk");
            return true;
        }

        // now check in PSDK cached configuration json
        TTPFileUtils fileUtils = new TTPFileUtils();
        // The path is the app cache dir followed by "/ttpsdk/configuration.json".
        String psdkConfigJsonPath = mAppInfo.getCacheDir() + "/" + "ttpsdk" + "/" + "configuration.json";
        if(!fileUtils.isFileExist(psdkConfigJsonPath)) {
            Log.v(TAG, "shouldDisableAccordingToPrevPSDK:: could not find psdk configuration.json in cache");
            return false; // can reach here if we had previous PSDK session but no configuration json was in cache.
        }

        String configAsString = fileUtils.getStringFromFile(psdkConfigJsonPath);
        if(configAsString == null) {
            Log.v(TAG, "shouldDisableAccordingToPrevPSDK:: failed to read string from psdk configuration.json");
            return false; // false, since we dont disable unless know for sure.
        }
        try {
            JSONObject jsonObject = new JSONObject(configAsString);
            // optString returns the nested object's text, so parsing it again works whether
            // "analytics" holds an object or a JSON-encoded string.
            String analyticsSection = jsonObject.optString("analytics", null);
            if(analyticsSection == null) {
                Log.v(TAG, "shouldDisableAccordingToPrevPSDK:: did not find analytics section in configuration.json");
                return false; // deal with case analytics section is not in configuration.json
            }

            JSONObject analyticsJson = new JSONObject(analyticsSection);
            JSONObject ddnaSection = analyticsJson.optJSONObject("deltaDna");
            if(ddnaSection == null) {
                return false;
            }
            // A missing key returns false and an empty key returns true. A non-empty key falls
            // through to the final false, so that user keeps reporting.
            String ddnaInUserKey = ddnaSection.optString("key", null);
            if(ddnaInUserKey == null) {
                return false;
            }

            if(ddnaInUserKey.isEmpty()) {
                Log.v(TAG, "Disabling Delta DNA since psdk configuration json contains empty key.");
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "shouldDisableAccordingToPrevPSDK:: failed to parse configuration.json, stack trace below");
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns the stored percentage string, or null. The caller treats any non-null value as proof
     * that the PSDK once ran DeltaDNA for this user.
     */
    private String getPSDKDdnaKeyFromPersistency() {
        SharedPreferences persistency = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        if(persistency != null) {
            return persistency.getString(USER_ENABLE_PERCENTAGE, null);

        }
        return null;
    }

    /**
     * True for a user activated in an earlier run, and also for every user when the config sets
     * activateAllUsers.
     */
    protected boolean userAlreadyActivated()
    {
        return mUserIsActivated || mActivateAllUsers;
    }

    /**
     * Used when no key is available. It persists the user as disabled, clears the all-sessions
     * flag, and tells listeners that DeltaDNA is not ready.
     */
    private void disableDDNAAgent() {
        mLocalStorage.setBoolean(PERSISTENT_KEY_IS_USER_DISABLED, true);
        mLocalStorage.setBoolean(PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS, false);
        notifyListenerReady(false);
    }



    // return indication if all consitions are met to enable agent.
    @Override
    protected boolean agentConfigure() {
        // shouldInitialise leads to starting the SDK. shouldDisableForThisUserForever leads to an
        // immediate false. When neither is set, the result depends on whether the geo has returned
        // yet. Returning true keeps the agent on, or keeps it waiting for geo; returning false
        // makes the caller disable it.
        boolean shouldInitialise = false;
        boolean shouldDisableForThisUserForever = false;

        // first make sure agent not disabled, due to eror
        if(mKey == null && !getKeyFromConfig()) {
            // Reached only when mKey is null and the config offers no usable key.
            Log.v(TAG, "Disabling Delta DNA since key was null or empty");
            disableDDNAAgent();
            return false;
        }

        if(mUserIsActivated) {
            if(mActivateAllUsers || mHaveEventsForAllSessions) {
                // all consintions are in place, and this user was already activateado
                shouldInitialise = true;

                // downgrade mechanism
                if(!mLtvOnly && mGeoCode != null) {
                    // Downgrade for an already activated full user, applied only in the run that
                    // brings the first non-null geo. Example: full list {US}, LTV list {BR}. A
                    // first geo of "BR" or "FR" makes the user LTV-only, and this is persisted
                    // forever; "US" keeps full reporting. The check uses only the full list, so a
                    // country in neither list also downgrades.
                    if(!this.shouldEnableGeoFull(mGeoCode)) {
                        if(mIsFirstTimeWithNonNilGeo) {
                            // the user's first non-nil geo is not allowed to send non-LTV events.
                            Log.v(TAG, "New geo: Downgrade to LTV");
                            mLtvOnly = true;
                            mLocalStorage.setBoolean(PERSISTENCY_KEY_IS_USER_LTV_ONLY, true);
                        }
                    }
                }
            }
        }
        else {
            //in this code path, this is first session
            if(mActivateAllUsers) {
                // the only condition left is that we are whitelisted in terms of country.
                // once we are whitelisted for an app run, we stay whitelisted forever.
                if(mGeoCode != null) {
                    // In this branch the lottery is never drawn. An allowed geo starts the SDK. A
                    // disallowed geo only skips this run. A geo that returned null also starts the
                    // SDK. A geo not yet returned sets nothing and waits for onReceivedGeo.
                    if(this.shouldEnableGeo(mGeoCode)) {
                        shouldInitialise = true;
                    }
                    else {
                        // in this case, we do not initialize ddnastack for this app run,
                        // but will check other geos in the next app runs.
                        Log.v(TAG, "Disabling Delta DNA since geo was not in allowed countries (disable for this app run)");
                    }
                }
                else if(mDidGeoServiceReturn) {
                    // in this case, geo service returned nill. this is the case where we are not gonne be able to filter anyways.
                    shouldInitialise = true;
                }
            }
            else if(mUserWasDisabled) {
                // The disabled flag was already persisted, so it is not written again here.
                Log.v(TAG, "Disabling Delta DNA since user was disabled forever");
                shouldDisableForThisUserForever = true;
            }

            // check existing of first session reporting and race conditions in geo, as long as still no geo returned.
            else if(!mHaveEventsForAllSessions) {
                // Without activateAllUsers, a user whose early sessions went unreported can never
                // be activated later, so the block is persisted.
                Log.v(TAG, "Disabling Delta DNA since activateAllUsers = false and first session events are missing");
                shouldDisableForThisUserForever = true;

                mLocalStorage.setBoolean(PERSISTENT_KEY_IS_USER_DISABLED, true);
            }

            else if(mGeoCode == null && !mDidGeoServiceReturn) {
                // in this code path, for some reason can not determine if geo is allowed. Instead of disabling
                // permmenetly we disable only for the first time, and expect next sessions to succeed.
            }
            else if(this.shouldEnableGeo(mGeoCode) || (mGeoCode == null && mDidGeoServiceReturn)) {
                // the lottery decides whether this user gets activated.
                boolean shouldActivate = this.doLotteryForUserActivation();
                // The lottery runs only for a user never activated and never disabled, with
                // complete session history and an allowed or null-but-returned geo. A user who
                // loses is persisted as disabled, so the lottery is drawn at most once per user.
                if(shouldActivate) {
                    shouldInitialise = true;
                }
                else {
                    Log.v(TAG, "Disabling Delta DNA since User did not win lottery");
                    shouldDisableForThisUserForever = true;
                    mLocalStorage.setBoolean(PERSISTENT_KEY_IS_USER_DISABLED, true);
                }
            }
            else {
                // otherwise, disable for user forever.
                Log.v(TAG, "Disabling Delta DNA since geo was not in allowed countries (disable user forever)");
                // Reached when the geo is known and in neither list.
                shouldDisableForThisUserForever = true;
                mLocalStorage.setBoolean(PERSISTENT_KEY_IS_USER_DISABLED, true);
            }
        }
        // An SDK that is already running keeps the agent on for this run, even if the branches
        // above just chose to disable. Any disabled flag those branches persisted takes effect
        // only in later runs.
        if(mDDNABridge.haveInstance() && mDDNABridge.isStarted()) {
            return true;
        }
        if(shouldInitialise) {
            boolean initSuccess = this.initializeDDNASDK();
            if(initSuccess) {
                // here we persist also ltv only, only for users which were not activated yet, since otherwise
                // they will already have a flag on them which we keep and respect forever.
                if(!mUserIsActivated && this.shouldEnableGeoLtvOnly(mGeoCode))
                {
                    mLtvOnly = true;
                    mLocalStorage.setBoolean(PERSISTENCY_KEY_IS_USER_LTV_ONLY, true);
                }
                else if (!mUserIsActivated && mGeoCode == null && mDidGeoServiceReturn) {
                    mLtvOnly = false;
                    mLocalStorage.setBoolean(PERSISTENCY_KEY_IS_USER_LTV_ONLY, false);
                }

                // Persisted only after the SDK starts successfully, so a failed start leaves the
                // user able to be activated in a later run.
                mUserIsActivated = true;
                mLocalStorage.setBoolean(PERSISTENCY_KEY_IS_USER_ACTIVATED, true);
                return true;
            }
            Log.v(TAG, "Disabling Delta DNA, DDNA initialization error");
        }
        else {
            if(shouldDisableForThisUserForever) {
                Log.v(TAG, "Delta DNA: Disabling DDNA, user is disabled");
                // dont care if we fail, we return and disable sdk stack.
                mLocalStorage.setBoolean(PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS, false);
                notifyListenerReady(false);
                return false;
            }
            else if (!mDidGeoServiceReturn) {
                return true;
            }
        }
        // Clearing this flag means the next run of a user who was never activated, without
        // activateAllUsers, lands in the "first session events are missing" branch and is disabled
        // forever.
        mLocalStorage.setBoolean(PERSISTENCY_KEY_USER_HAVE_EVENTS_FROM_ALL_SESSIONS, false);
        Log.v(TAG, "Disabling Delta DNA since conditions were not met");
        notifyListenerReady(false);
        return false;
    }

    /**
     * HashSet.contains accepts null, so a null geo matches neither list in any of these checks.
     */
    private boolean shouldEnableGeoFull(String geo) {
        return mAllowedCountriesGeoCodes.contains(geo);
    }

    /**
     * True only for countries that are in the LTV list and not in the full list. A country in both
     * lists gets full reporting.
     */
    private boolean shouldEnableGeoLtvOnly(String geo) {
        return !mAllowedCountriesGeoCodes.contains(geo) && mAllowedCountriesGeoCodesLtvOnly.contains(geo);
    }

    private boolean shouldEnableGeo(String geo) {
        return mAllowedCountriesGeoCodes.contains(geo) || mAllowedCountriesGeoCodesLtvOnly.contains(geo);
    }

    // create SDK instance, until we call start SDK we wnt start receiving any events.
    private boolean initializeDDNASDK() {
        String collectHostName = mConfig.optString(COLLECT_HOSTNAME);
        String engageHostName = mConfig.optString(ENGAGE_HOSTNAME);

        if(!mDDNABridge.haveInstance() || !mDDNABridge.isStarted()) {
            Log.v(TAG, "Initializing Delta DNA SDK");

            // On Android you must explicitly pass the app Application instance.
            DDNA.Configuration sdkConfig = new DDNA.Configuration(
                    mAppInfo.getActivity().getApplication(),
                    mKey, collectHostName, engageHostName);
            //
            // Set the loggable ClientVersion.
            //
            sdkConfig.clientVersion(mAppInfo.getAppVer());
            if(mDDNAEventListener == null) {
                mDDNAEventListener = new EventListener() {

                    @Override
                    public void onImageCachingFailed(Throwable throwable) {
                        Log.v(TAG, "onImageCachingFailed, reason:" + throwable.toString());
                    }

                    @Override
                    public void onSessionConfigured(boolean initialisedDuration) {
                        Log.v(TAG, "onStarted");
                        notifyListenerReady(true);
                    }

                    @Override
                    public void onImageCachePopulated() {
                        Log.v(TAG, "onImageCachePopulated");
                    }

                    @Override
                    public void onSessionConfigurationFailed(Throwable throwable) {
                        Log.v(TAG, "onSessionConfigurationFailed: " + throwable.getMessage());
                        notifyListenerReady(false);
                    }

                };
            }
            mDDNABridge.initialise(sdkConfig, mDDNAEventListener);
        }
        // Debug mode and upload rate are applied before startSdk. determineStorageMode then checks
        // isStarted to decide whether events must still be stored.
        if (mDDNABridge.haveInstance()) {
            mDDNABridge.getSettings().setDebugMode(mDebugMode);
            mDDNABridge.getSettings().setBackgroundEventUploadRepeatRateSeconds(FLUSH_RATE);
            mDDNABridge.startSdk();
            this.determineStorageMode();
            return true;
        }
        notifyListenerReady(false);
        return false;
    }

    /**
     * Listeners receive true only from onSessionConfigured; every other path reports false.
     */
    private void notifyListenerReady(boolean success) {
        for(Analytics.DDNAListener l : mDDNAListeners) {
            l.onDeltaDNAReady(success);
        }
    }

    /**
     * nextInt(100) yields 0 to 99, and adding 1 shifts the range to 1 to 100. Example: a
     * percentage of 30 wins on draws 0 to 29, a 30 percent chance. The default of 100 always wins,
     * 0 never wins, and values above 100 always win.
     */
    private boolean doLotteryForUserActivation() {
        // if we enter first this code means that it is first sesion ever for this kind of user,
        int usersEnablePercentage = mConfig.optInt(USER_ENABLE_PERCENTAGE, 100);
        Log.v(TAG, "Performing lottery - percentage is set to " + usersEnablePercentage);
        Random rand = new Random();
        // check if user wins first session lottery! the user is with the percentage wanted
        int lottery = rand.nextInt(100);
        if(lottery+1 <= usersEnablePercentage)
        {
            Log.v(TAG, "deltadna first session lottery won");
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isLtvOnlyEventName(String eventName) {

        return mLtvOnlyEventNames.contains(eventName);
    }

    @Override
    protected boolean agentLogEvent(final String eventName, JSONObject params) {
        // A filtered event still returns true, so it counts as handled and not as a failure.
        if(mLtvOnly) { // ltvonly user.
            // we send only if is considered LTV,otherwise, do nothing.
            // note that in case agent is disabled for this user, this code should not repeat anyways.
            boolean allowed = this.isLtvOnlyEventName(eventName);
            if(!allowed) {
                return true;
            }
        }
        this.validateParams(eventName, params);
        try {
            // Every sent event gets idfa "NA" and a ttID. appVersion is added only when missing or
            // JSON null. Without a bridge instance the method returns false.
            if (mDDNABridge.haveInstance()) {
                //always send "NA" as idfa
                params.put("idfa", "NA");
                //add player id
                params.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");
                //add app version
                if (params.isNull("appVersion")) {
                    if(mAppInfo != null && (mAppInfo.getAppVer() != null))
                        params.put("appVersion", mAppInfo.getAppVer());
                }

                Log.v(this.getName(), "sent event - " + eventName + " with Params : " + (params != null? params.toString():"null"));
                final Event event = params != null? new Event(eventName, new Params(params)) : new Event(eventName);

                // True here means the event was queued on the executor; the bridge records it
                // later on that thread.
                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        mDDNABridge.recordEvent(event);
                    }
                });
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, " Falied Sending " + eventName + " .Exception - " + e.getMessage());
        }
        return false;
    }

    /**
     * Events keep being stored while the SDK is not running. Once it is started, stored mode is
     * ended through endStoredMode.
     */
    private void determineStorageMode() {
        if (!mDDNABridge.haveInstance() || !mDDNABridge.isStarted()) {
            // if we are not initialized
            mStoreEventsMode = true;
        }
        else {
            this.endStoredMode();
        }

        Log.v(TAG, "storage mode determined: " + this.isStoredEventsMode());
    }

    @Override
    protected JSONObject agentModifyParams(String eventName, JSONObject params, boolean isTT) {
        // When both timing keys are already present, the params count as already enriched and only
        // the extras merge is applied. TT events never receive mExtras.
        if( params != null && params.has("timeSinceInstall") && params.has("timeInSession"))
        {
            // do not override already present ones.
            return !isTT ? TTPUtils.mergeJsons(params, mExtras, true) : params;
        }

        try {
            if(params == null) {
                params = new JSONObject();
            }
            //add app version
            if(mAppInfo != null && (mAppInfo.getAppVer() != null))
                params.put("appVersion", mAppInfo.getAppVer());
            //add psdk version
            params.put("psdkVersion", mAnalytics.getPsdkVersion());
            params.put("ttpversion", TTPServiceManager.getTTPVersion());
            //add time since install
            params.put("timeSinceInstall", (int)mGameTimeManager.getTotalGameTimeInSecs());
            //add time in session
            params.put("timeInSession", (int)mGameTimeManager.getTotalSessionTimeInSecs());

            // Any failure, including a null mAnalytics, is caught below, and the partly filled
            // params are returned without the extras merge.
            return !isTT ? TTPUtils.mergeJsons(params, mExtras, true) : params;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops a running SDK when the agent is garbage collected.
        if(mDDNABridge.haveInstance() && mDDNABridge.isStarted()) {
            mDDNABridge.stopSdk();
        }
        super.finalize();
    }

    @Override
    public String getCustomerUserId() {

        // Null until the SDK is started.
        if (mDDNABridge.haveInstance() && mDDNABridge.isStarted()) {
            return mDDNABridge.getUserId();
        } else
            return null;
    }

    @Override
    public void onReceivedTTID(String ttid) {

    }

    @Override
    public void onConsentUpdate() {

    }

    /**
     * Duplicates are found with equals and ignored, so each listener is notified once per
     * callback.
     */
    @Override
    public void addAnalyticsListener(Analytics.DDNAListener ddnaListener) {
        if(!mDDNAListeners.contains(ddnaListener)) {
            mDDNAListeners.add(ddnaListener);
        }
    }

    @Override
    public boolean requestEngagement(final String decisionPoint, JSONObject params, double timeOut, final Analytics.EngagementListener responseReceiver) {
        // Every failure path calls responseReceiver with two nulls before returning false, so
        // callers can always wait on the callback.
        if (!mDDNABridge.haveInstance() || !mDDNABridge.isStarted()) {
            responseReceiver.onRequestEngagementComplete(null, null);
            return false;
        }

        try {
            if(decisionPoint == null || decisionPoint.isEmpty()) {
                Log.d(TAG, "requestEngagement decision point can not be nil or empty");
                responseReceiver.onRequestEngagementComplete(null, null);
                return false;
            }
            // Caller params are copied into DeltaDNA Params. A failure from get lands in the outer
            // catch.
            Params delDNAParams = new Params();
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    delDNAParams.put(key, params.get(key));
                }
            }
            delDNAParams.put("platform", "ANDROID");
            delDNAParams.put("userCountry", mGeoCode != null ? mGeoCode : "NA");
            // A stored decision wins; otherwise the decision depends on the session number.
            // Example: a decision point first seen in session 3 sends ttExclude true, while one
            // first seen in session 1 sends false. addCachedResponse fixes the value the first
            // time a usable response is cached.
            boolean shouldExclude = mRequestEngagementCachedResponses.isExcluded(decisionPoint) == ExclusionState.EXCLUDED ||
                    (mRequestEngagementCachedResponses.isExcluded(decisionPoint) == ExclusionState.NONE && mSessionMgr.getSessionNumber() > 1);
            delDNAParams.put("ttExclude", shouldExclude);
            // Only the first request for the session-start A/B point reaches the server while this
            // agent exists. Later requests get the cached response at once if that request is
            // over; otherwise they join the pending set.
            if(decisionPoint.equals(AB_TEST_TT_PLUGINS_DECISION_POINT)) {
                JSONObject abTestCachedResponse = mRequestEngagementCachedResponses.getCachedResponse(decisionPoint);
                if(mIsABEngagementSent) {
                    if(mIsABEngagementOver) {
                        responseReceiver.onRequestEngagementComplete(decisionPoint, abTestCachedResponse);
                    }
                    else {
                        mABTestPendingListeners.add(responseReceiver);
                    }
                    return true;
                }
                else {
                    mIsABEngagementSent = true;
                }
            }

            // Both the timeout and the SDK callback call getAndSet, so only the first of them
            // delivers to responseReceiver.
            final AtomicBoolean isRequestOver = new AtomicBoolean(false);
            final Timer timer = new Timer();
            final TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling here ends the timer's thread when the task runs, whether it fired
                    // from the schedule or was called by onError.
                    timer.cancel();
                    if (!isRequestOver.getAndSet(true)) {
                        JSONObject cachedResponse = mRequestEngagementCachedResponses.getCachedResponse(decisionPoint);
                        responseReceiver.onRequestEngagementComplete(decisionPoint, cachedResponse);
                        if(decisionPoint.equals(AB_TEST_TT_PLUGINS_DECISION_POINT)) {
                            mIsABEngagementOver = true;
                            for (Analytics.EngagementListener listener : mABTestPendingListeners) {
                                listener.onRequestEngagementComplete(decisionPoint, cachedResponse);
                            }
                            mABTestPendingListeners.clear();
                        }
                    }
                }
            };
            // The timeout is given in seconds and converted to milliseconds; for example, 2.5
            // becomes 2500.
            timer.schedule(timeoutTask, (long) (timeOut * 1000));

            final Engagement engagement = new Engagement(decisionPoint, delDNAParams);

            mDDNABridge.requestEngagement(engagement, new  EngageListener<Engagement>() {
                @Override
                public void onCompleted(Engagement engagement) {
                    timer.cancel();
                    // Runs before the isRequestOver check, so a response that arrives after the
                    // timeout still logs its test name and group.
                    sendABtestEvent(engagement, decisionPoint);
                    if (isRequestOver.getAndSet(true)) {
                        return;
                    }
                    if(decisionPoint.equals(AB_TEST_TT_PLUGINS_DECISION_POINT)) {
                        mIsABEngagementOver = true;
                    }

                    boolean isAfterFirstSession = mSessionMgr.getSessionNumber() > 1;
                    ExclusionState state = mRequestEngagementCachedResponses.isExcluded(decisionPoint);
                    boolean shouldReturnCachedResponse = false;
                    // A null result means the engagement carries no image message. This null check
                    // also decides whether an empty eventParams counts as an ended experiment.
                    final ImageMessage imageMessage = ImageMessage.create(engagement);

                    // Falls back to the cached response on an SDK error or an empty JSON body.
                    if (engagement.getError() != null) {
                        Log.v(TAG, "requestEngagement::onCompleted: error not null, returning cached response. error - " + engagement.getError());
                        shouldReturnCachedResponse = true;
                    }
                    else if ((engagement.getJson()  == null) || (engagement.getJson().length() == 0))  {
                        Log.v(TAG, "requestEngagement::onCompleted: parameters were empty or null. returning cached response");
                        shouldReturnCachedResponse = true;
                    }
                    else {
                        JSONObject paramsObjFromServer = engagement.getJson().optJSONObject("eventParams");
                        // No event parameters and no image means the experiment has ended. For the
                        // A/B point, TTP-owned parameters are removed from its cache before the
                        // cache is returned.
                        if( (paramsObjFromServer == null || paramsObjFromServer.length() == 0) && imageMessage == null) {
                            Log.v(TAG, "requestEngagement::onCompleted: parameters were empty or null(experiment is over). clearing ttp params, and returning cached response");
                            if(decisionPoint.equals(AB_TEST_TT_PLUGINS_DECISION_POINT)) {
                                mRequestEngagementCachedResponses.clearParameters(decisionPoint);
                            }
                            shouldReturnCachedResponse = true;
                        }
                        else {
                            // NONE takes its exclusion from the session number, as in
                            // shouldExclude. An existing state is passed back unchanged, and
                            // addCachedResponse never overwrites a stored exclusion anyway.
                            if (state == ExclusionState.NONE) {
                                // in case we didnt exclude yet, we decide based on the session number
                                mRequestEngagementCachedResponses.addCachedResponse(decisionPoint, engagement.getJson(), isAfterFirstSession);
                            } else
                                mRequestEngagementCachedResponses.addCachedResponse(decisionPoint, engagement.getJson(), state == ExclusionState.EXCLUDED);
                        }

                    }

                    Log.v(TAG, "Got Image Message from enagagement: " + (imageMessage != null) + " is already downloaded: " + mDecisionPointToImageMessageMap.containsKey(decisionPoint));
                    // Each decision point is prepared only until one succeeds. A failed
                    // preparation leaves no map entry, so a later engagement tries again.
                    if (imageMessage != null && !mDecisionPointToImageMessageMap.containsKey(decisionPoint)) {
                        //fetch data from url
                        imageMessage.prepare(new ImageMessage.PrepareListener() {
                            @Override
                            public void onPrepared(ImageMessage imageMessage) {
                                Log.v(TAG, "ImageMessage prepare.onPrepared");
                                for(Analytics.DDNAListener listener : mDDNAListeners) {
                                    listener.onImageMessageFetchingCompleted(decisionPoint, true, "");
                                }
                                mDecisionPointToImageMessageMap.put(decisionPoint, imageMessage);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Log.v(TAG, "ImageMessage prepare.onError error" + throwable.toString());
                                for(Analytics.DDNAListener listener : mDDNAListeners) {
                                    listener.onImageMessageFetchingCompleted(decisionPoint, false, throwable.toString());
                                }
                            }
                        });
                    }
                    // The exclusion event is logged at most once per decision point, and that fact
                    // is persisted across runs.
                    if(!mRequestEngagementCachedResponses.wasExclusionSent(decisionPoint) && shouldExclude) {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("decisionPoint", decisionPoint);
                            mAnalytics.logEvent(7L, EXCLUDE_FROM_AB_TEST_EVENT, params, false, true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mRequestEngagementCachedResponses.didSendExclusion(decisionPoint);
                    }

                    JSONObject finalResponse = null;

                    if(shouldReturnCachedResponse) {
                        finalResponse = mRequestEngagementCachedResponses.getCachedResponse(decisionPoint);
                    }
                    else {
                        finalResponse = engagement.getJson();
                    }
                    responseReceiver.onRequestEngagementComplete(decisionPoint, finalResponse);

                    // Pending A/B requesters receive exactly what the first requester received.
                    if(decisionPoint.equals(AB_TEST_TT_PLUGINS_DECISION_POINT)) {
                        for (Analytics.EngagementListener listener : mABTestPendingListeners) {
                            listener.onRequestEngagementComplete(decisionPoint, finalResponse);
                        }
                        mABTestPendingListeners.clear();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.v(TAG, "requestEngagement::onError: returning cached response. error - " + throwable.getMessage());
                    // Logs an abTest event with "NA" values, then runs the timeout task directly.
                    // That cancels the timer and, if the request is not yet over, delivers the
                    // cached response and releases pending A/B listeners.
                    sendABtestEventFailure(decisionPoint);
                    timeoutTask.run();
                }
            });
            return true;
        } catch (Exception  e) {
            // Also resets nothing, so a failure after mIsABEngagementSent was set leaves later A/B
            // requests pending or served from cache.
            responseReceiver.onRequestEngagementComplete(null, null);
            Log.e(TAG, "failed to send requestEngagement. Exception -" + e.toString());
            return false;
        }
    }

    /**
     * Test name and group come from responseEngagementName and responseVariantName in eventParams;
     * any missing piece becomes "NA". Example: a response with no eventParams logs testName "NA",
     * testGroup "NA".
     */
    private void sendABtestEvent(Engagement engagement, String decisionPoint) {
        try {
            JSONObject eventParams = new JSONObject();
            JSONObject engagementParams = engagement.getJson() != null ? engagement.getJson().optJSONObject("eventParams") : null;
            String testName = engagementParams != null ? engagementParams.optString("responseEngagementName", "NA") : "NA";
            String testGroup = engagementParams != null ? engagementParams.optString("responseVariantName", "NA") : "NA";
            eventParams.put("testName", testName);
            eventParams.put("testGroup", testGroup);
            eventParams.put("decisionPoint", decisionPoint);

            mAnalytics.logEvent(7L, "abTest", eventParams, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendABtestEventFailure(String decisionPoint) {
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("testName", "NA");
            eventParams.put("testGroup", "NA");
            eventParams.put("decisionPoint", decisionPoint);

            mAnalytics.logEvent(7L, "abTest", eventParams, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This agent has no such key.
     */
    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public void addSpecialParameters(Set<String> ttpParameters) {
        // These names mark parameters owned by TTP. clearAllButTTPParams keeps only them, and
        // clearParameters removes only them.
        mRequestEngagementCachedResponses.mTTPParameters.addAll(ttpParameters);
    }

    @Override
    public void addExtras(JSONObject extras) {
        mExtras = TTPUtils.mergeJsons(mExtras, extras, false);
    }

    @Override
    public void removeExtras(String[] keysList) {
        // A null or empty list is a no-op, and keys that are absent are skipped.
        if(keysList != null && keysList.length > 0) {
            for (String key: keysList) {
                if (mExtras.has(key)) {
                    mExtras.remove(key);
                }
            }
        }
    }

    /**
     * Registered in setup. gameEnded is queued on the executor, so it follows events already
     * queued there. gameStarted is recorded directly on the calling thread, and only when the SDK
     * has started.
     */
    protected class AppLifeCycleListener extends AppLifeCycleOptionalListener {

        @Override
        public void onStart() {}

        @Override
        public void onStop() {
            super.onStop();
            try {
                if (mDDNABridge.haveInstance()) {

                    mExecutionPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike onResume, this checks only for an instance, so it may queue
                            // the event before the SDK has started.
                            mDDNABridge.recordEvent("gameEnded");
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
            }
        }

        @Override
        public void onResume(TTPSessionMgr.SessionState state) {
            if (mDDNABridge.haveInstance() && mDDNABridge.isStarted()) {
                Log.d("DeltaDNA", "Sending 'gameStarted' event");
                Event event = new Event("gameStarted")
                        .putParam("clientVersion", mAppInfo.getAppVer())
                        .putParam("androidRegistrationID", mDDNABridge.getRegistrationId())
                        .putParam("userLocale", ClientInfo.locale());
                try {
                    mDDNABridge.recordEvent(event);
                } catch (Exception e) {
                    Log.e("DeltaDNA", "Failed sending event gameStarted. Exception - " + e.getMessage());
                }
            }
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Stops the SDK when the app is destroyed; a failure is only logged.
                if (mDDNABridge.haveInstance() && mDDNABridge.isStarted()) {
                    mDDNABridge.stopSdk();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed stopping ddna. Exception - " + e.getMessage());
            }
        }
    }

    /**
     * NONE means no exclusion has been stored yet for a decision point, so the session number
     * decides it.
     */
    private enum ExclusionState {EXCLUDED, INCLUDED, NONE}

    @Override
    public String getName() {
        return TAG;
    }

    // warns about event names and keys that are empty, contain a space or start with uppercase.
    @Override
    protected void agentValidateParams(String eventName, JSONObject extras) {
        // validate eventName

        if(eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 ||
                Character.isUpperCase(eventName.charAt(0)))) {
            Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");
        }
        // validate keys in event object

        Iterator<String> keys = extras.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                //validate keys
                if(!key.isEmpty() && (key.indexOf(' ') != -1 || Character.isUpperCase(key.charAt(0)))) {
                    Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");
                }
                Object value = extras.get(key);
                //validate values
                if(value != null && (value instanceof JSONObject)){
                    validateParams(null, (JSONObject) value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps three JSON maps keyed by decision point: cached responses, stored exclusion booleans,
     * and markers for exclusion events already sent. Each change rewrites the whole map into local
     * storage as a string.
     */
    private class RequestEngagementCachedResponses {
        private static final String ANALYTICS_CACHE_VERSION = "requestEngagementCachedAppVersion";
        private static final String ANALYTICS_ENGAGEMENT_CACHED_RESPONSES = "requestEngagementCachedRepsonses";
        private static final String ANALYTICS_ENGAGEMENT_EXCLUSIONS = "requestEngagementExclusions";
        private static final String ANALYTICS_SENT_EXCLUSIONS = "requestEngagementSentExclusions";
        Set<String> mTTPParameters = new HashSet<String>();

        TTPAppInfo mAppInfo;

        private JSONObject mCachedResponses;
        private JSONObject mExclusions;
        private JSONObject mSentExclusions;
        private TTPAnalyticsAgent mAgent;
        private TTPLocalStorage mLocalStorage;

        public RequestEngagementCachedResponses(DeltaDNAAgent agent, TTPLocalStorage localStorage, TTPAppInfo appInfo) {
            mAgent = agent;
            mLocalStorage = localStorage;
            mAppInfo = appInfo;

            String appVersionCachedVal = mLocalStorage.getString(ANALYTICS_CACHE_VERSION);
            String appVersion = appInfo.getAppVer();

            // A new app version drops the cached responses but keeps both exclusion maps. A null
            // app version leaves the cache untouched.
            if (appVersion != null && !appVersion.equals(appVersionCachedVal)) {
                mLocalStorage.delete(ANALYTICS_ENGAGEMENT_CACHED_RESPONSES);
                mLocalStorage.setString(ANALYTICS_CACHE_VERSION, appVersion);
            }

            String cachedResponses = mLocalStorage.getString(ANALYTICS_ENGAGEMENT_CACHED_RESPONSES);
            String exclusions = mLocalStorage.getString(ANALYTICS_ENGAGEMENT_EXCLUSIONS);
            String sentExclusions = mLocalStorage.getString(ANALYTICS_SENT_EXCLUSIONS);

            try {
                // A stored value that does not parse resets all three maps, including any that
                // parsed correctly.
                mCachedResponses = (cachedResponses== null? new JSONObject() : new JSONObject(cachedResponses));
                mExclusions = (exclusions == null? new JSONObject() : new JSONObject(exclusions));
                mSentExclusions = (sentExclusions== null? new JSONObject() : new JSONObject(sentExclusions));
            } catch (JSONException e) {
                // shouldnt happen, but in any case, if fails, we reset the value.
                mCachedResponses = new JSONObject();
                mExclusions = new JSONObject();
                mSentExclusions = new JSONObject();
            }
        }

        /**
         * When no version is stored yet, this only records the current version. After a version
         * change, it keeps only the A/B decision point's response, with its parameters cut down to
         * the TTP-owned names, and then records the new version.
         */
        public void clearAllButTTPParams() {
            // specialProcess to clear all parameters but engagement
            String appVersionCache = mLocalStorage.getString(ANALYTICS_CACHE_VERSION);
            String appVersion = mAppInfo.getAppVer();
            if(appVersionCache == null) {
                // this should happen in first session of plugins.
                mLocalStorage.setString(ANALYTICS_CACHE_VERSION, appVersion);
                return;
            }

            if (appVersion != null && !appVersion.equals(appVersionCache)) {
                JSONObject ttpCachedResponse = getCachedResponse(AB_TEST_TT_PLUGINS_DECISION_POINT);

                // keep only current appversion.
                mCachedResponses = new JSONObject();

                if(ttpCachedResponse != null) {
                    // remove everything that is not part of the ttp parameters.
                    JSONObject parameters = ttpCachedResponse.optJSONObject("parameters");
                    if(parameters != null) {
                        Iterator<String> keys = parameters.keys();
                        while (keys.hasNext()) {
                            String parameterKey = keys.next();
                            if(!this.mTTPParameters.contains(parameterKey)) {
                                // The key iterator is backed by the object, so removing through it
                                // deletes that entry from parameters.
                                keys.remove();
                            }
                        }
                    }
                    try {
                        mCachedResponses.put(AB_TEST_TT_PLUGINS_DECISION_POINT, ttpCachedResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mLocalStorage.setString(ANALYTICS_ENGAGEMENT_CACHED_RESPONSES, mCachedResponses.toString());
                mLocalStorage.setString(ANALYTICS_CACHE_VERSION, appVersion);
            }
        }

        public void addCachedResponse(String decisionPoint, JSONObject response, boolean exclude) {
            try {
                // The exclusion is written only the first time, while the response is overwritten
                // on every call.
                if (!mExclusions.has(decisionPoint)) {
                    mExclusions.put(decisionPoint, exclude);
                    mLocalStorage.setString(ANALYTICS_ENGAGEMENT_EXCLUSIONS, mExclusions.toString());
                }
                mCachedResponses.put(decisionPoint, response);
                mLocalStorage.setString(ANALYTICS_ENGAGEMENT_CACHED_RESPONSES, mCachedResponses.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject getCachedResponse(String decisionPoint) {
            // Returns null when nothing is cached for the point, or when the stored value is not
            // an object.
            return mCachedResponses.optJSONObject(decisionPoint);
        }

        public void clearParameters(String decisionPoint) {
            JSONObject cachedResponse = getCachedResponse(decisionPoint);

            // TTP-owned keys are removed in place, and the parameters object itself stays. With no
            // cached response, put receives null, and org.json removes the key in that case.
            if(cachedResponse != null) {
                JSONObject parameters = cachedResponse.optJSONObject("parameters");
                if(parameters != null) {
                    // remove the ttp parameters, but leave the parameters object itself.
                    for (String parameter : this.mTTPParameters) {
                        parameters.remove(parameter);
                    }
                }
            }
            try {
                mCachedResponses.put(decisionPoint, cachedResponse);
                mLocalStorage.setString(ANALYTICS_ENGAGEMENT_CACHED_RESPONSES, mCachedResponses.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public ExclusionState isExcluded(String decisionPoint) {
            // NONE only while the decision point has no stored entry.
            if (!mExclusions.has(decisionPoint)) {
                return ExclusionState.NONE;
            }
            boolean isExcluded = mExclusions.optBoolean(decisionPoint, false);
            return isExcluded ? ExclusionState.EXCLUDED : ExclusionState.INCLUDED;
        }

        public boolean wasExclusionSent(String decisionPoint) {
            return mSentExclusions.has(decisionPoint);
        }

        public void didSendExclusion(String decisionPoint) {
            try {
                // Only the presence of the key matters; the stored value is always true.
                mSentExclusions.put(decisionPoint, true);
                mLocalStorage.setString(ANALYTICS_SENT_EXCLUSIONS, mSentExclusions.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onReceivedGeo(@Nullable String geoCode) {
        // The persisted marker ensures mIsFirstTimeWithNonNilGeo is true only in the run that
        // first sees a non-null geo, so the downgrade in agentConfigure happens at most once per
        // user.
        if(!mLocalStorage.getBoolean(PERSISTENCY_KEY_RECEIVED_NON_NIL_GEO, false)) {
            if(geoCode != null) {
                mLocalStorage.setBoolean(PERSISTENCY_KEY_RECEIVED_NON_NIL_GEO, true);
                mIsFirstTimeWithNonNilGeo = true;
            }
        }

        // Set before agentConfigure runs, so its "geo not returned yet" path no longer returns
        // true. A null geo now counts as a returned answer that cannot be filtered.
        mDidGeoServiceReturn = true;
        mGeoCode = geoCode;
        // this triggers the agentConfigure, the same way it was supposed to run on startup, however,
        // goes through same checks over again there is no problem.
        if(!this.agentConfigure()) {
            this.disableAgent();
        }
    }
}
