/*
 * Launches ExampleHostActivity with TestHost's configuration for a test DeltaDNA server and lets
 * start-up run. It then checks that cross-promotion is ready and shows at mainMenu, and that the
 * server collected exactly two events, printing all three results first.
 */
package com.privotec.ttplugins.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.stubs.StubDeltaDNAServer;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// J0, and the README's start command: runs the example host against the deltaDNA server stand-in.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void exampleHostStartsBothModules() throws Exception {
        StubDeltaDNAServer server = new StubDeltaDNAServer();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                    .putExtra(ExampleHostActivity.EXTRA_CONFIGURATION, TestHost.configuration(server).toString());
            ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
            CrossPromotion crossPromotion = host.mServiceManager.getServiceMap().getService(CrossPromotion.class);
            // Idles so start-up tasks run before readiness is read.
            TestHost.idle();
            boolean ready = crossPromotion.isReady();
            boolean shown = crossPromotion.show("mainMenu");
            List<String> collected = new ArrayList<>();
            // The cross-promotion tests identify these two as the UI-interaction event and adShow,
            // both caused by the show.
            TestHost.waitFor(() -> server.getEvents().size() >= 2);
            for (JSONObject event : server.getEvents()) {
                collected.add(event.getString("eventName") + " " + event.getJSONObject("eventParams"));
            }
            // Printed before the assertions, so the output appears even when they fail.
            System.out.println("cross-promotion ready: " + ready);
            System.out.println("show(\"mainMenu\") returned: " + shown);
            System.out.println("events the deltaDNA server collected: " + String.join("\n  ", collected));
            assertTrue(ready && shown);
            assertEquals(2, collected.size());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
