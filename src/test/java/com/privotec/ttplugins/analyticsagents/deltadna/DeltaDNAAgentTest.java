/*
 * Tests the DeltaDNA agent end to end through TTPServiceManager under Robolectric, against a
 * StubDeltaDNAServer that records collected events and engage requests and serves answers set per
 * decision point. setUp fixes the network country to "us" and the app version to "1.0". start adds
 * the server's URLs to a deltaDna section, creates a manager and registers mListener, which
 * records each callback as a string in mCalls. A second start within a test acts as a later run of
 * the app: SharedPreferences persist between runs, and that is how activation flags, cached
 * answers and exclusions are checked.
 */
package com.privotec.ttplugins.analyticsagents.deltadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.ImageMessageActivity;
import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.stubs.StubDeltaDNAServer;
import com.privotec.ttplugins.stubs.StubPrivacySettings;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeltaDNAAgentTest {
    /**
     * activateAllUsers plus US as an all-events country; with setUp's "us" network country, the
     * first activation case expects ready true and the activated flag.
     */
    private static final String ALL_USERS = "{key: 'ddna-key', activateAllUsers: true, countriesAllEvents: ['US']}";

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Synchronised because callbacks may be added from other threads while the test reads the
     * list.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each callback becomes one short string, so tests compare exact sequences such as "action
     * offer buy".
     */
    private final Analytics.DDNAListener mListener = new Analytics.DDNAListener() {
        public void onDeltaDNAReady(boolean success) { mCalls.add("ready " + success); }

        public void onImageMessageAction(String decisionPoint, String action, JSONObject params) { mCalls.add("action " + decisionPoint + " " + action); }

        public void onImageMessageDismissed(String decisionPoint) { mCalls.add("dismissed " + decisionPoint); }

        public void onImageMessageFetchingCompleted(String decisionPoint, boolean success, String error) { mCalls.add("fetched " + decisionPoint + " " + success); }
    };
    private StubDeltaDNAServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StubDeltaDNAServer();
        // The country lists in the cases are matched against this code; engage requests report it
        // upper-cased as "US".
        shadowOf((TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // The engagement cache test later switches to "2.0" to show that a new app version drops
        // cached answers.
        setAppVersion("1.0");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Installs a PackageInfo for the app's own package, so the version name the app reads is the
     * one given.
     */
    private void setAppVersion(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = mApplication.getPackageName();
        info.versionName = version;
        shadowOf(mApplication.getPackageManager()).installPackage(info);
    }

    // a run: the host creates TTPServiceManager; DeltaDNA starts when the looper runs.
    private TTPServiceManager start(String deltaDna, Object... services) throws Exception {
        // org.json accepts the lenient form the sections use (single quotes, unquoted keys); the
        // URLs are added to every section so each run talks to the test server.
        JSONObject section = new JSONObject(deltaDna).put("collectUrl", mServer.getUrl() + "/collect").put("engageUrl", mServer.getUrl() + "/engage");
        TTPServiceManager manager = TestHost.start(new JSONObject().put("analytics", new JSONObject().put("deltaDna", section)), services);
        // Registered before any idle, so the ready callback from start-up is recorded.
        analytics(manager).addAnalyticsListener(mListener);
        return manager;
    }

    private static Analytics analytics(TTPServiceManager manager) {
        return manager.getServiceMap().getService(Analytics.class);
    }

    private static TTPAppLifeCycleMgr lifeCycle(TTPServiceManager manager) {
        return manager.getServiceMap().getService(TTPAppLifeCycleMgr.class);
    }

    private List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : mServer.getEvents()) {
            names.add(event.getString("eventName"));
        }
        return names;
    }

    private JSONObject collected(String eventName) throws Exception {
        // Waits until the event has arrived, then returns the eventParams of its first occurrence.
        TestHost.waitFor(() -> mServer.getEvents().stream().anyMatch(e -> eventName.equals(e.optString("eventName"))));
        for (JSONObject event : mServer.getEvents()) {
            if (eventName.equals(event.getString("eventName"))) {
                return event.getJSONObject("eventParams");
            }
        }
        return null;
    }

    private JSONObject engage(TTPServiceManager manager, String decisionPoint) throws Exception {
        final List<Object> answer = Collections.synchronizedList(new ArrayList<>());
        // Null params and a 3 s timeout; a null response is stored as JSONObject.NULL so that a
        // null answer still ends the wait.
        analytics(manager).requestEngagement(decisionPoint, null, 3,
                (point, response) -> answer.add(response != null ? response : JSONObject.NULL));
        TestHost.waitFor(() -> !answer.isEmpty());
        return answer.get(0) == JSONObject.NULL ? null : (JSONObject) answer.get(0);
    }

    @Test
    public void activationRulesPersistTheirOutcomeAndTellListeners() throws Exception {
        // Traced with network country US: row 2 lists neither GB nor FR, so the user is disabled;
        // row 3 puts US under LTV-only, giving ready true and the LTV-only flag; row 4's
        // activateUsers 0 disables even with US in all-events; row 5's empty key fails; row 6
        // presets the psdkFirstInstall marker and expects ready false without checking any flag.
        String[][] cases = {
                // deltaDna section, marker set before the first run, the last onDeltaDNAReady, the flag stored true
                {ALL_USERS, null, "ready true", DeltaDNAAgent.PERSISTENCY_KEY_IS_USER_ACTIVATED},
                {"{key: 'k', countriesAllEvents: ['GB'], countriesLTVOnly: ['FR']}", null, "ready false", DeltaDNAAgent.PERSISTENT_KEY_IS_USER_DISABLED},
                {"{key: 'k', countriesAllEvents: ['GB'], countriesLTVOnly: ['US']}", null, "ready true", DeltaDNAAgent.PERSISTENCY_KEY_IS_USER_LTV_ONLY},
                {"{key: 'k', countriesAllEvents: ['US'], activateUsers: 0}", null, "ready false", DeltaDNAAgent.PERSISTENT_KEY_IS_USER_DISABLED},
                {"{key: '', activateAllUsers: true}", null, "ready false", DeltaDNAAgent.PERSISTENT_KEY_IS_USER_DISABLED},
                {"{key: 'k', countriesAllEvents: ['US']}", "psdkFirstInstall", "ready false", null},
        };
        TTPLocalStorage storage = new TTPLocalStorage(mApplication);
        for (String[] run : cases) {
            // Clears the agent's preferences file so one case's stored outcome cannot decide the
            // next; commit writes synchronously.
            mApplication.getSharedPreferences("TTPLocalStorage", 0).edit().clear().commit();
            mCalls.clear();
            // Set before start so the agent finds the marker on its first run.
            if (run[1] != null) {
                storage.setBoolean(run[1], true);
            }
            start(run[0]);
            TestHost.idle();
            assertEquals(run[0], run[2], mCalls.get(mCalls.size() - 1));
            if (run[3] != null) {
                assertTrue(run[0], storage.getBoolean(run[3], false));
            }
        }
    }

    @Test
    public void eventsLoggedBeforeStartAreSentOnceEnriched_ltvOnlyAndTargetsFilter() throws Exception {
        // All-events lists only GB while US is LTV-only, so this user is LTV-only even with
        // activateAllUsers set; consent PA and TTID tt-1 come from StubPrivacySettings.
        TTPServiceManager manager = start("{key: 'k', activateAllUsers: true, countriesAllEvents: ['GB'], countriesLTVOnly: ['US']}",
                new StubPrivacySettings(ConsentType.PA, "tt-1"));
        Analytics analytics = analytics(manager);
        // Logged before the looper runs, while the agent still stores events; the final list shows
        // it is sent once start-up completes.
        analytics.logEvent(Analytics.DELTA_DNA, "earlyEvent", new JSONObject().put("level", 1), false, false);
        TestHost.idle();
        // Logged with target 1L; the final list shows it never reaches this server.
        analytics.logEvent(1L, "otherTarget", null, false, false);
        // The final list shows the LTV-only user's filter keeps this event from the server, while
        // transaction passes.
        analytics.logEvent(Analytics.DELTA_DNA, "nonLtvEvent", null, false, false);
        analytics.logEvent(Analytics.DELTA_DNA, "transaction", null, false, false);

        JSONObject params = collected("earlyEvent");
        // Waits for transaction, the last one logged, before comparing the whole list.
        collected("transaction");
        assertEquals(List.of("earlyEvent", "transaction"), eventNames());
        assertEquals(1, params.getInt("level"));
        // appVersion is setUp's "1.0", ttID below is the TTID given to StubPrivacySettings, and
        // level is kept from the caller's params.
        assertEquals("1.0", params.getString("appVersion"));
        assertEquals("1.0.0", params.getString("psdkVersion"));
        assertEquals("1.0.0", params.getString("ttpversion"));
        assertTrue(params.has("timeSinceInstall") && params.has("timeInSession"));
        assertEquals("NA", params.getString("idfa"));
        assertEquals("tt-1", params.getString("ttID"));
    }

    @Test
    public void extrasReachNonInternalEventsUntilRemoved() throws Exception {
        Analytics analytics = analytics(start(ALL_USERS));
        TestHost.idle();
        analytics.addExtras(new JSONObject().put("extra", "x"));
        analytics.logEvent(Analytics.DELTA_DNA, "gameEvent", null, false, false);
        // The last argument true marks the event internal; the assertions show it gets no extras
        // while gameEvent does.
        analytics.logEvent(Analytics.DELTA_DNA, "internalEvent", null, false, true);
        // laterEvent then has no extra, so removing the key stops it from reaching later events.
        analytics.removeExtras(new String[]{"extra"});
        analytics.logEvent(Analytics.DELTA_DNA, "laterEvent", null, false, false);

        assertEquals("x", collected("gameEvent").getString("extra"));
        assertFalse(collected("internalEvent").has("extra"));
        assertFalse(collected("laterEvent").has("extra"));
    }

    @Test
    public void engagementAnswerIsCachedForFailuresAndDroppedOnNewAppVersion() throws Exception {
        JSONObject answer = new JSONObject("{parameters: {reward: 5}, eventParams: {responseEngagementName: 'test1', responseVariantName: 'groupA'}}");
        // The server answers this decision point with the given JSON, which the test expects back
        // unchanged.
        mServer.setAnswer("levelUp", answer);
        TTPServiceManager manager = start(ALL_USERS);
        TestHost.idle();
        // An empty decision point answers null.
        assertNull(engage(manager, ""));
        assertEquals(answer.toString(), engage(manager, "levelUp").toString());
        JSONObject request = mServer.getEngageRequests().get(0).getJSONObject("parameters");
        // Each engage request carries the platform, the upper-cased network country and ttExclude
        // false.
        assertEquals("ANDROID", request.getString("platform"));
        assertEquals("US", request.getString("userCountry"));
        assertFalse(request.getBoolean("ttExclude"));
        // The answer's responseEngagementName and responseVariantName are reported as the abTest
        // event's testName and testGroup.
        JSONObject abTest = collected("abTest");
        assertEquals("test1", abTest.getString("testName"));
        assertEquals("groupA", abTest.getString("testGroup"));

        // With the server down, the same answer still comes back, both in this run and in a new
        // run from start, so the cache outlives the run.
        mServer.stop();
        assertEquals(answer.toString(), engage(manager, "levelUp").toString());
        assertEquals(answer.toString(), engage(start(ALL_USERS), "levelUp").toString());
        // After the version changes to 2.0, a new run with the server still down answers null, so
        // the cached answer was dropped.
        setAppVersion("2.0");
        assertNull(engage(start(ALL_USERS), "levelUp"));
    }

    @Test
    public void experimentOverClearsSpecialParametersOfSessionStartAnswer() throws Exception {
        String decisionPoint = DeltaDNAAgent.AB_TEST_TT_PLUGINS_DECISION_POINT;
        mServer.setAnswer(decisionPoint, new JSONObject("{parameters: {special: 1, kept: 2}, eventParams: {responseEngagementName: 't'}}"));
        TTPServiceManager manager = start(ALL_USERS);
        TestHost.idle();
        // Names special as a special parameter after start-up and before engaging.
        analytics(manager).addSpecialParameters(Set.of("special"));
        engage(manager, decisionPoint);

        // Second run: the server answers with empty parameters and eventParams, and the result is
        // the first answer's parameters without special, {"kept":2}.
        mServer.setAnswer(decisionPoint, new JSONObject("{parameters: {}, eventParams: {}}"));
        manager = start(ALL_USERS);
        TestHost.idle();
        analytics(manager).addSpecialParameters(Set.of("special"));
        assertEquals("{\"kept\":2}", engage(manager, decisionPoint).getJSONObject("parameters").toString());
    }

    @Test
    public void sessionStartCallersShareOneRequestAndAFailureAnswersOnce() throws Exception {
        String decisionPoint = DeltaDNAAgent.AB_TEST_TT_PLUGINS_DECISION_POINT;
        mServer.setAnswer(decisionPoint, new JSONObject("{parameters: {a: 1}, eventParams: {b: 2}}"));
        Analytics analytics = analytics(start(ALL_USERS));
        TestHost.idle();
        List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
        Analytics.EngagementListener listener = (point, response) -> answers.add(response);
        // Two requests made before any answer share one server request, and both are answered.
        analytics.requestEngagement(decisionPoint, null, 1, listener);
        analytics.requestEngagement(decisionPoint, null, 1, listener);
        TestHost.waitFor(() -> answers.size() >= 2);
        // Asked after the answer arrived, this one is answered at once: the count is 3 with no
        // wait, and the server still saw a single request.
        analytics.requestEngagement(decisionPoint, null, 1, listener);
        assertEquals(3, answers.size());
        assertEquals(1, mServer.getEngageRequests().size());

        // New run with the server down: the first request is answered (count 4) and the next one
        // at once (count 5).
        mServer.stop();
        analytics = analytics(start(ALL_USERS));
        TestHost.idle();
        analytics.requestEngagement(decisionPoint, null, 1, listener);
        TestHost.waitFor(() -> answers.size() >= 4);
        analytics.requestEngagement(decisionPoint, null, 1, listener);
        assertEquals(5, answers.size());
        // Sleeps past the 1 s timeout; the count stays 5, so no listener is answered twice.
        Thread.sleep(1100);
        TestHost.idle();
        assertEquals(5, answers.size());
    }

    @Test
    public void sentExclusionKeepsOtherDecisionPointsIncludedInTheNextRun() throws Exception {
        mServer.setAnswer("first", new JSONObject("{parameters: {a: 1}, eventParams: {b: 2}}"));
        mServer.setAnswer("second", new JSONObject("{parameters: {a: 1}, eventParams: {b: 2}}"));
        // A run that only resumes, before the run under test.
        lifeCycle(start(ALL_USERS)).onResume();
        TTPServiceManager manager = start(ALL_USERS);
        TestHost.idle();
        // Requests 0 and 1 are this run's: first, then second after a resume.
        engage(manager, "first");
        lifeCycle(manager).onResume();
        engage(manager, "second");
        // The exclusion event names second, the decision point engaged after the resume.
        assertEquals("second", collected(DeltaDNAAgent.EXCLUDE_FROM_AB_TEST_EVENT).getString("decisionPoint"));
        manager = start(ALL_USERS);
        lifeCycle(manager).onResume();
        TestHost.idle();
        engage(manager, "first");
        engage(manager, "second");

        // Requests 2 and 3 are the third run's: first stays included with ttExclude false, second
        // is sent with ttExclude true, and the exclusion event was sent only once over all runs.
        List<JSONObject> requests = mServer.getEngageRequests();
        assertFalse(requests.get(2).getJSONObject("parameters").getBoolean("ttExclude"));
        assertTrue(requests.get(3).getJSONObject("parameters").getBoolean("ttExclude"));
        assertEquals(1, eventNames().stream().filter(DeltaDNAAgent.EXCLUDE_FROM_AB_TEST_EVENT::equals).count());
    }

    @Test
    public void imageMessageIsPreparedShownAndItsResultReachesListeners() throws Exception {
        // Three bytes served as the image file that the answer below links to.
        mServer.putFile("/image.png", new byte[]{1, 2, 3});
        // An image answer whose action has type action and value buy, which the listener later
        // reports.
        mServer.setAnswer("offer", new JSONObject().put("image", new JSONObject()
                .put("url", mServer.getUrl() + "/image.png").put("action", new JSONObject("{type: 'action', value: 'buy'}"))));
        TTPServiceManager manager = start(ALL_USERS);
        TestHost.idle();
        engage(manager, "offer");
        TestHost.waitFor(() -> mCalls.contains("fetched offer true"));

        Analytics analytics = analytics(manager);
        assertTrue(analytics.showImageMessage("offer"));
        // A second show of the same decision point is refused, so a prepared image message shows
        // once.
        assertFalse(analytics.showImageMessage("offer"));
        Activity host = manager.getServiceMap().getService(TTPAppInfo.class).getActivity();
        // The image activity was started for result from the host activity; building it from the
        // same intent lets the test click it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity imageActivity = Robolectric.buildActivity(ImageMessageActivity.class, started.intent).setup().get();
        ((android.view.ViewGroup) imageActivity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent result = shadowOf(imageActivity).getResultIntent();
        // The result goes back through the lifecycle manager, which claims it (true) and tells the
        // listener of the action and then of the dismissal.
        assertTrue(lifeCycle(manager).onActivityResult(started.requestCode, shadowOf(imageActivity).getResultCode(), result));
        assertEquals(List.of("action offer buy", "dismissed offer"), mCalls.subList(mCalls.size() - 2, mCalls.size()));
    }

    @Test
    public void resumeSendsGameStartedStopSendsGameEndedDestroyStops() throws Exception {
        TTPServiceManager manager = start(ALL_USERS);
        TestHost.idle();
        lifeCycle(manager).onResume();
        lifeCycle(manager).onStop();
        // Waits for gameEnded, the later event, before checking that exactly these two arrived, in
        // order.
        collected("gameEnded");
        assertEquals(List.of("gameStarted", "gameEnded"), eventNames());
        lifeCycle(manager).onDestroy();
        assertFalse(DDNA.instance().isStarted());
    }
}
