/*
 * Test helpers for running the service manager as an app would. configuration builds a
 * crossPromotion section with Chartboost keys and a deltaDna section whose collect and engage URLs
 * point at the given StubDeltaDNAServer. start creates a Robolectric activity and passes it, the
 * configuration and any extra service objects to TTPServiceManager. idle runs the main looper's
 * queued tasks, and waitFor polls a condition until it holds or 5 s pass.
 */
package com.privotec.ttplugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.stubs.StubDeltaDNAServer;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

// Starts TTPServiceManager as a host does, and waits for what the stand-ins answer.
public class TestHost {
    public static JSONObject configuration(StubDeltaDNAServer server) throws Exception {
        return new JSONObject()
                .put("crossPromotion", new JSONObject().put("chartboostId", "cb-id").put("chartboostSignature", "cb-signature"))
                .put("analytics", new JSONObject().put("deltaDna", new JSONObject()
                        .put("key", "ddna-key").put("activateAllUsers", true)
                        .put("collectUrl", server.getUrl() + "/collect").put("engageUrl", server.getUrl() + "/engage")));
    }

    public static TTPServiceManager start(JSONObject configuration, Object... services) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new TTPServiceManager(activity, configuration, services);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Main-looper tasks run only when the test drives them, so each poll idles before it
            // sleeps.
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }
}
