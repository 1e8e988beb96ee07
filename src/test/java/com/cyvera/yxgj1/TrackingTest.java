package com.cyvera.yxgj1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTest {
    /**
     * Returns the messages logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String aTag) {
        return ShadowLog.getLogsForTag(aTag).stream().map(aItem -> aItem.msg).collect(Collectors.toList());
    }

    /** Starts the app with these app values and waits for init to be reported. */
    private Host startWith(String... aValues) throws Exception {
        // The arguments are key/value pairs: ("a", "", "b", "x") sets a to "" and b to "x". An odd
        // count throws on the missing value.
        for (int aIndex = 0; aIndex < aValues.length; aIndex += 2) {
            StandInServer.start().aas.setValue(aValues[aIndex], aValues[aIndex + 1]);
        }
        start();
        // The prefix matches both Game.initSuccess and Game.initFailure, so callers assert which
        // one it was.
        assertTrue(mHost.waitLog("Game.init"));
        return mHost;
    }

    /** Completes a purchase as the caltanix plugin reports it, behind the purchase check. */
    private static void billingEnd(Host aHost, String aChannel, String aId) {
        MOEvent aEvent = new MOEvent(aHost, "event.platform.billing.end");
        aEvent.put("arg.channel", aChannel);
        aEvent.put("arg.order", "ORDER1");
        // 30000000 micros is 30.0 TWD, which is what the trackers report as revenue.
        aEvent.put("arg.product", new MOProduct("gems_60", aChannel, "zh-Hant", "60 gems", "", "NT$30", "TWD", "NT$", 30000000L, aId));
        aEvent.put("arg.context", aHost.activities.get(0));
        MOPlatform.instance().trigger(aEvent);
    }

    @Test
    public void appsFlyerStartsAndTracksACompletedPurchase() throws Exception {
        Host aHost = startWith();
        assertTrue(aHost.logged("Game.initSuccess"));
        // The start line comes first, so the two purchases that follow are at indexes 1 and 2.
        assertEquals("[startTracking: com.cyvera.yxgj1 yT3aUy1yLi4iPl8sJg4mAn]", logs("AppsFlyer").toString());
        billingEnd(aHost, "gp", "1001");
        billingEnd(aHost, "mycard", "2003");
        List<String> aLogs = logs("AppsFlyer");
        assertTrue(aLogs.get(1), aLogs.get(1).startsWith("trackEvent: com.cyvera.yxgj1 af_purchase {"));
        assertTrue(aLogs.get(1), aLogs.get(1).contains("af_revenue=30.0") && aLogs.get(1).contains("af_currency=TWD")
            && aLogs.get(1).contains("af_content_type=gp") && aLogs.get(1).contains("af_content_id=gems_60"));
        // The mycard purchase is reported in USD at 0.032 per TWD, i.e. the float 30 * 0.032f.
        assertTrue(aLogs.get(2), aLogs.get(2).contains("af_revenue=" + 30 * 0.032f) && aLogs.get(2).contains("af_currency=USD"));
    }

    @Test
    public void partyTrackStartsAndTracksACompletedPayment() throws Exception {
        Host aHost = startWith();
        // PartyTrack logs two lines at start, so the two payments are at indexes 2 and 3.
        assertEquals("[setDebugMode: true, start: com.cyvera.yxgj1 4817 5d0c9e1b7a4f42e8b3c6a9d2f1e07b54]",
            logs("PartyTrack").toString());
        billingEnd(aHost, "gp", "1001");
        billingEnd(aHost, "mycard", "2003");
        List<String> aLogs = logs("PartyTrack");
        assertEquals("payment: 60 gems 30.0 TWD 1", aLogs.get(2));
        assertEquals("payment: 60 gems " + 30 * 0.032f + " USD 1", aLogs.get(3));
    }

    @Test
    public void anAppWithoutAnIdSkipsThePlugin() throws Exception {
        Host aHost = startWith("mosdk_appsflyer_app_id", "", "mosdk_partytrack_app_id", "48a7");
        assertTrue(aHost.logged("Game.initSuccess"));
        assertTrue(logs("AppsFlyer").isEmpty());
        assertTrue(logs("PartyTrack").isEmpty());
        billingEnd(aHost, "gp", "1001");
        assertTrue(logs("AppsFlyer").isEmpty() && logs("PartyTrack").isEmpty());
    }

    @Test
    public void anIdWithoutAKeyFailsInit() throws Exception {
        Host aHost = startWith("mosdk_appsflyer_app_key", "");
        assertTrue(aHost.logged("Game.initFailure: MOError: 100102|Init plugin failed: com.caltanix.mosdk.appsflyer.Plugin"));

        // Preferences are cleared so the restart fetches the changed keys rather than reusing the
        // stored record.
        aHost.app.getSharedPreferences("mosdk", 0).edit().clear().commit();
        aHost.server.aas.setValue("mosdk_appsflyer_app_key", "yT3aUy1yLi4iPl8sJg4mAn");
        aHost.server.aas.setValue("mosdk_partytrack_app_key", "");
        aHost.restart();
        assertTrue(aHost.waitLog("Game.init"));
        assertTrue(aHost.logged("Game.initFailure: MOError: 100102|Init plugin failed: com.caltanix.mosdk.partytrack.Plugin"));
        assertFalse(aHost.logged("Game.initSuccess"));
    }
}
