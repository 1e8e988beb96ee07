/*
 * Tests the SDK's start-up path under Robolectric, with a StandInServer answering authorize, sync
 * and ad requests and a Host that runs the app and waits on its log lines. Most tests set up the
 * server first, then start the app and assert on logged lines such as Game.initSuccess.
 * Host.restart() starts the app again over what the first start stored, so a second start can
 * check the sync path.
 */
package com.cyvera.yxgj1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOProgressForm;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {
    @Test
    public void firstStartAuthorizesShowsTheAdThenLogsIn() throws Exception {
        Host aHost = Host.start();
        // Host.start() leaves the progress form up while the ad shows, so the test waits for it
        // with a bound of 10000 before looking at its views.
        assertTrue(aHost.runUntil(() -> aHost.dialog() instanceof MOProgressForm, 10000));
        ImageButton aAd = aHost.view("mosdk_id_ad");
        // The ad button's drawable is set only once the ad image has loaded, so a non-null
        // drawable marks the loaded ad.
        assertTrue(aHost.runUntil(() -> aAd.getDrawable() != null, 10000));
        assertEquals(View.INVISIBLE, aHost.view("mosdk_id_img").getVisibility());
        assertTrue(aHost.waitLog("Game.initSuccess"));
        // Init and the login case must both be logged; either one without the other fails the
        // test.
        assertTrue(aHost.waitLog("Caltanix.onCreate: case.user."));
        MOPlatform aPlatform = MOPlatform.instance();
        assertEquals("zh-Hant", aPlatform.getLocale());
        assertEquals("10001", aPlatform.getValue("mosdk_app_name"));
        assertTrue(aPlatform.hasPlugin("com.caltanix.mosdk.caltanix.Plugin"));
        // The authorize answer is kept in the "mosdk" preferences as JSON; the link of the first
        // ws_insts entry shows which service record was stored.
        String aStored = aHost.app.getSharedPreferences("mosdk", 0).getString("mosdk.aas.json", "");
        assertEquals("https://hk-aas.service.example/api/",
            new JSONObject(aStored).getJSONArray("ws_insts").getJSONObject(0).getString("link"));
    }

    @Test
    public void aScreenDestroyedAfterTheNextOneIsCreatedLeavesTheNextOneCurrent() throws Exception {
        start();
        // The old screen is fully set up before the new one, and destroyed only after it, so its
        // teardown must not clear the current activity that now belongs to the new screen.
        ActivityController<MOActivity> aOld = Robolectric.buildActivity(MOActivity.class).setup();
        MOActivity aNew = Robolectric.buildActivity(MOActivity.class).setup().get();
        aOld.pause().stop().destroy();
        assertSame(aNew, MOActivity.getActivity());
    }

    @Test
    public void secondStartSyncsTheStoredRecord() throws Exception {
        start();
        Host aHost = mHost;
        assertTrue(aHost.waitLog("Game.initSuccess"));
        // The restart reuses the stored record, so the sync answers "data fresh" and init still
        // succeeds.
        aHost.restart();
        assertTrue(aHost.waitLog("aas.sync: data fresh"));
        assertTrue(aHost.waitLog("Game.initSuccess"));

        // A value changed on the server reaches the platform on the next sync, and the locale
        // follows mosdk_locale: ko-KR here, where the first start gave zh-Hant.
        aHost.server.aas.setValue("mosdk_locale", "ko-KR");
        aHost.restart();
        assertTrue(aHost.waitLog("Game.initSuccess"));
        assertEquals("ko-KR", MOPlatform.instance().getValue("mosdk_locale"));
        assertEquals("ko-KR", MOPlatform.instance().getLocale());
    }

    @Test
    public void aSyncTheServerRefusesKeepsTheStoredClient() throws Exception {
        start();
        Host aHost = mHost;
        assertTrue(aHost.waitLog("Game.initSuccess"));
        // After reset() the server no longer knows the stored client and sync logs -3, yet init
        // still succeeds from the stored record; removing the sync ad space keeps an ad out of
        // this start.
        aHost.server.reset();
        aHost.server.ads.spaces.remove("sync");
        aHost.restart();
        assertTrue(aHost.waitLog("-3:unknown client"));
        assertTrue(aHost.waitLog("Game.initSuccess"));
    }

    @Test
    public void anAppWithoutAVersionNameStarts() throws Exception {
        // Clears the version name before start(), so init has to cope with a null versionName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.cyvera.yxgj1").versionName = null;
        start();
        assertTrue(mHost.waitLog("Game.initSuccess"));
    }

    @Test
    public void aListenerMayRemoveItselfWhileAnEventIsDispatched() {
        MOPlatform aPlatform = MOPlatform.instance();
        List<String> aSeen = new ArrayList<>();
        // Each listener returns false after recording. The first one removes itself during the
        // first dispatch, so the list reads "once", "event.test", then only "event.test" from the
        // second trigger.
        aPlatform.addListener(new MOEventListener() {
            public boolean eventTriggered(MOEvent aEvent) {
                aPlatform.removeListener(this);
                return aSeen.add("once") && false;
            }
        });
        aPlatform.addListener(aEvent -> aSeen.add(aEvent.getName()) && false);
        aPlatform.trigger(new MOEvent(aPlatform, "event.test"));
        aPlatform.trigger(new MOEvent(aPlatform, "event.test"));
        assertEquals(Arrays.asList("once", "event.test", "event.test"), aSeen);
    }

    @Test
    public void aRequestReachesAPortAbove4095() throws Exception {
        // Port 0 lets the system pick a free port, typically above 4095.
        HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        aServer.createContext("/", aExchange -> {
            // The length of 2 matches the two bytes of "ok".
            aExchange.sendResponseHeaders(200, 2);
            aExchange.getResponseBody().write("ok".getBytes());
            aExchange.close();
        });
        aServer.start();
        try {
            assertEquals("ok", MOUtil.http_request("POST", false, "127.0.0.1", aServer.getAddress().getPort(), "/", "", ""));
        } finally {
            aServer.stop(0);
        }
    }

    @Test
    public void refusedAuthorizeFailsInit() throws Exception {
        // The server refuses the package before the app starts, so authorize fails and init
        // reports 100102 "Sync failed!" instead of success.
        StandInServer.start().aas.setPackage("com.cyvera.yxgj1", false);
        start();
        Host aHost = mHost;
        assertTrue(aHost.waitLog("Game.initFailure: MOError: 100102|Sync failed!"));
        assertFalse(aHost.logged("Game.initSuccess"));
    }

    @Test
    public void anUnknownPluginFailsInit() throws Exception {
        // The plugin list is separated by ';'; the second class is unknown, so init fails and
        // names it.
        StandInServer.start().aas.setValue("mosdk_plugins", "com.caltanix.mosdk.caltanix.Plugin;com.example.None");
        start();
        Host aHost = mHost;
        assertTrue(aHost.waitLog("Game.initFailure: MOError: 100102|Invalid plugin: com.example.None"));
    }

    @Test
    public void aClickOnTheAdOpensItsLinkAndInitIsStillReported() throws Exception {
        // A long ad duration keeps the ad on screen long enough for the click to land before init
        // is reported.
        StandInServer.start().ads.spaces.getJSONObject("sync").put("duration", 60000);
        Host aHost = Host.start();
        assertTrue(aHost.runUntil(() -> aHost.dialog() instanceof MOProgressForm, 10000));
        aHost.click("mosdk_id_ad");
        assertTrue(aHost.waitLog("Game.initSuccess"));
        // Host records the intents the app opens; the ad click yields a VIEW intent for the
        // landing link.
        Intent aOpened = aHost.opened.get(0);
        assertEquals(Intent.ACTION_VIEW, aOpened.getAction());
        assertEquals("https://ad.service.example/landing", aOpened.getDataString());
    }

    @Test
    public void withoutAnAdInitIsReportedDirectly() throws Exception {
        // A duration of 0 means no ad and no progress case, yet init is still reported.
        StandInServer.start().ads.spaces.getJSONObject("sync").put("duration", 0);
        Host aHost = Host.start();
        assertTrue(aHost.waitLog("Game.initSuccess"));
        assertFalse(aHost.logged("case.progress"));

        // Without the sync space the ad request logs -5, but init still completes and the app key
        // is set.
        aHost.server.ads.spaces.remove("sync");
        aHost.restart();
        assertTrue(aHost.waitLog("-5:no ad for space sync"));
        assertTrue(aHost.waitLog("Game.initSuccess"));
        assertFalse(aHost.logged("case.progress"));
        assertNotNull(MOPlatform.instance().getValue("mosdk_app_key"));
    }
}
