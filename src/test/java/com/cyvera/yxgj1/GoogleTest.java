/*
 * Drives Google sign-in and Google Play billing through the SDK under Robolectric, checking
 * results against log lines, the test server's orders and the store's owned purchases. The
 * startToLogin override adds a listener that records, in order, the name of every billing event,
 * so tests can compare the whole sequence. mHost.store plays the in-app billing service:
 * payNextPurchase makes the next purchase paid, and getPurchases lists what is owned. Where the
 * signature check would sit, tests use reflection and call Billing's callbacks directly with a
 * purchase or an inventory, to follow the path a verified purchase takes through completion and
 * consumption.
 */
package com.cyvera.yxgj1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RelativeLayout;

import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.PaymentListForm;
import com.caltanix.mosdk.google.Billing;
import com.caltanix.mosdk.google.iab.IabHelper;
import com.caltanix.mosdk.google.iab.IabResult;
import com.caltanix.mosdk.google.iab.Inventory;
import com.caltanix.mosdk.google.iab.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class GoogleTest extends AppTest {
    /**
     * Holds the billing event names in the order they fired; tests compare its toString against
     * the expected list.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** Starts the app up to the login form, and records the billing events. */
    @Override
    protected void startToLogin() throws Exception {
        super.startToLogin();
        MOPlatform.instance().addListener((MOEvent aEvent) -> {
            if (aEvent.getName().startsWith("event.platform.billing.")) mEvents.add(aEvent.getName());
            return false;
        });
    }

    /** The login form's auth button for Google; the first auth's button is auth1. */
    private static String googleButton() {
        return MOPlatform.instance().getAuthIds()[0].equals("auth.google") ? "mosdk_id_auth1" : "mosdk_id_auth0";
    }

    /** Signs in with Google from the login form's auth button. */
    private MOUser signIn() throws Exception {
        startToLogin();
        mHost.click(googleButton());
        // Signing in is done once a log line contains "@google", the suffix of Google account
        // names on the passport server.
        assertTrue(mHost.waitLog("@google"));
        return MOPlatform.instance().getUser();
    }

    private static MOProduct product(String aName) {
        // A gp-channel product priced NT$30 in TWD whose name is also used as its title; the last
        // field is left empty.
        return new MOProduct(aName, "gp", "zh-Hant", aName, "", "NT$30", "TWD", "NT$", 30000000L, "");
    }

    private Billing billing() {
        return (Billing) MOPlatform.instance().getBilling();
    }

    /** The store's owned purchase, as its purchase data and signature. */
    private Purchase owned() throws Exception {
        // API version 3 and a null continuation token; the first data and signature pair becomes
        // the Purchase, so the store must own at least one, or get(0) throws.
        android.os.Bundle aOwned = mHost.store.getPurchases(3, mHost.app.getPackageName(), "inapp", null);
        return new Purchase("inapp", aOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0),
            aOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
    }

    @Test
    public void googleSignInReportsAFailureOrLogsInAQuickAccount() throws Exception {
        startToLogin();
        // Only the next sign-in fails; the short 500 ms poll then asserts that no login followed.
        GoogleSignInApi.failNextSignIn();
        mHost.click(googleButton());
        assertTrue(mHost.waitLog("google sign in result:false"));
        assertFalse(mHost.runUntil(() -> mHost.logged("Game.loginSuccess"), 500));

        // The auths destroyed and inited again on the same activity: its client is managed anew.
        LoginForm aForm = (LoginForm) mHost.dialog();
        // Destroying and re-initing the auths on the same activity and form must leave the Google
        // button working: the next tap signs in.
        com.caltanix.mosdk.caltanix.Plugin.instance().destoryAuths();
        com.caltanix.mosdk.caltanix.Plugin.instance().initAuths(aForm.getActivity(), aForm);
        mHost.click(googleButton());
        assertTrue(mHost.waitLog("@google"));
        MOUser aUser = MOPlatform.instance().getUser();
        assertTrue(aUser.isQuickAccount() && aUser.isGoogleBound());
        assertTrue(mHost.server.passport.accounts.containsKey(aUser.getGoogleID() + "@google"));
        assertTrue(MOPlatform.instance().canProcessPayments());
    }

    @Test
    public void requestProductsGivesTheStoreDetailsOrFails() throws Exception {
        startToLogin();
        MOPlatform.instance().requestProducts(mMain);
        // Before any login the request fails with this code; after a guest login (logged with
        // "@yk") the store details of 3 products come back.
        assertTrue(mHost.waitLog("Game.requestProductsFailure: MOError: 300101|"));

        mHost.click("mosdk_id_guest");
        assertTrue(mHost.waitLog("@yk"));
        MOPlatform.instance().requestProducts(mMain);
        assertTrue(mHost.waitLog("Game.requestProductsSuccess: 3"));
        assertTrue(mHost.logged("Game.product: gems_330 330 鑽石 NT$150 TWD"));

        // Walks backwards because removing an entry shifts the later indices; every gp-channel
        // product goes, and the request must fail again.
        for (int aIndex = mHost.server.pay.products.length() - 1; aIndex >= 0; aIndex--) {
            if (mHost.server.pay.products.getJSONObject(aIndex).getString("channel").equals("gp")) {
                mHost.server.pay.products.remove(aIndex);
            }
        }
        // Sets where the check starts, so only a failure after this point counts.
        mHost.newLog();
        MOPlatform.instance().requestProducts(mMain);
        assertTrue(mHost.runUntil(() -> mHost.newLog().stream().anyMatch(aLine -> aLine.startsWith("Game.requestProductsFailure: MOError: 300101|")), 10000));
    }

    @Test
    public void aBuyBeforeLoginFails() throws Exception {
        startToLogin();
        MOPlatform.instance().buyProduct(mMain, product("gems_60"), new HashMap<>());
        assertTrue(mHost.waitLog("Game.buyProductFailure: MOError: 100102|invalid user"));
    }

    @Test
    public void anUnpaidOrUnverifiedBuyFailsAndTheNextBuyIsAllowed() throws Exception {
        MOUser aUser = signIn();
        MOPlatform.instance().buyProduct(mMain, product("gems_60"), new HashMap<>());
        // An unpaid buy fails but still creates order GP00000001 for this user; only the logined
        // and start events fire, with no end.
        assertTrue(mHost.waitLog("Game.buyProductFailure: MOError: 300106|"));
        assertEquals("[event.platform.billing.logined, event.platform.billing.start]", mEvents.toString());
        assertEquals(aUser.getID(), mHost.server.pay.orders.get("GP00000001").user);

        // The next purchase is paid, yet this buy must still fail with its own code, leave order
        // GP00000002 for gems_330 uncompleted and never report success.
        mHost.store.payNextPurchase();
        mHost.newLog();
        MOPlatform.instance().buyProduct(mMain, product("gems_330"), new HashMap<>());
        assertTrue(mHost.runUntil(() -> mHost.newLog().stream().anyMatch(aLine -> aLine.startsWith("Game.buyProductFailure: MOError: 300107|")), 10000));
        assertEquals("gems_330", mHost.server.pay.orders.get("GP00000002").product);
        assertFalse(mHost.server.pay.orders.get("GP00000002").completed);
        assertFalse(mHost.logged("Game.buyProductSuccess"));
    }

    @Test
    public void behindTheCheckAPurchaseIsCompletedReportedAndConsumed() throws Exception {
        signIn();
        // The test waits for the held purchase, pays it and hands it to the store itself, so the
        // store then owns it with order GP00000001 as its developer payload.
        mHost.holdPurchases = true;
        MOPlatform.instance().buyProduct(mMain, product("gems_60"), new HashMap<>());
        assertTrue(mHost.runUntil(() -> mHost.purchase != null, 10000));
        mHost.store.payNextPurchase();
        mHost.store.purchaseResult(mHost.purchase);
        Purchase aPurchase = owned();
        assertEquals("GP00000001", aPurchase.getDeveloperPayload());
        // While that purchase is pending, a product request must fail with this code.
        MOPlatform.instance().requestProducts(mMain);
        assertTrue(mHost.waitLog("Game.requestProductsFailure: MOError: 300303|"));

        // What the helper does for a purchase whose signature verifies: it ends the flow and hands
        // the purchase on.
        Field aAsync = IabHelper.class.getDeclaredField("mAsyncInProgress");
        // Clears the Billing's helper's mAsyncInProgress flag by reflection before calling
        // onIabPurchaseFinished with response 0 directly.
        aAsync.setAccessible(true);
        Field aHelper = Billing.class.getDeclaredField("mHelper");
        aHelper.setAccessible(true);
        aAsync.set(aHelper.get(billing()), false);
        billing().onIabPurchaseFinished(new IabResult(0, "OK"), aPurchase);

        // The purchase must be consumed and reported, the order completed, the end event fired
        // last and the store left owning nothing.
        assertTrue(mHost.waitLog("Game.consumeSuccess"));
        assertTrue(mHost.logged("Game.buyProductSuccess: {arg.product="));
        assertTrue(mHost.server.pay.orders.get("GP00000001").completed);
        assertEquals("[event.platform.billing.logined, event.platform.billing.start, event.platform.billing.end]", mEvents.toString());
        assertTrue(mHost.store.getPurchases(3, mHost.app.getPackageName(), "inapp", null)
            .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void ownedPurchasesFoundByAQueryAreCompletedAndConsumed() throws Exception {
        signIn();
        mHost.store.payNextPurchase();
        MOPlatform.instance().buyProduct(mMain, product("gems_60"), new HashMap<>());
        assertTrue(mHost.waitLog("Game.buyProductFailure"));
        // A paid purchase whose buy failed stays owned; the purchases-updated broadcast must reach
        // Billing and start its query, logged as GBilling.onQIF.
        mHost.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertTrue(mHost.waitLog("GBilling.receivedBroadcast"));
        assertTrue(mHost.waitLog("GBilling.onQIF"));

        // A query's result, behind the signature check.
        Inventory aInventory = new Inventory();
        // The owned purchase is handed in as the query's inventory; it must be consumed and its
        // order GP00000001 completed.
        aInventory.addPurchase(owned());
        billing().onQueryInventoryFinished(new IabResult(0, "OK"), aInventory);
        assertTrue(mHost.waitLog("Game.consumeSuccess"));
        assertTrue(mHost.server.pay.orders.get("GP00000001").completed);
    }

    @Test
    public void thePaymentListShowsTheRegisteredBillingsAndBuys() throws Exception {
        signIn();
        MOPlatform.instance().showPaymentList(mMain, product("gems_60"), new HashMap<>());
        assertTrue(mHost.runUntil(() -> mHost.dialog() instanceof PaymentListForm, 10000));
        // With no other billing registered the channel list is empty; registering this Billing as
        // Mycard gives it one entry.
        assertEquals(0, ((RelativeLayout) mHost.view("mosdk_id_payment_channel")).getChildCount());
        mHost.click("mosdk_id_close");

        MOPlatform.instance().setBillings(MOBillingType.Mycard, billing());
        MOPlatform.instance().showPaymentList(mMain, product("gems_60"), new HashMap<>());
        assertTrue(mHost.runUntil(() -> mHost.dialog() instanceof PaymentListForm
            && ((RelativeLayout) mHost.view("mosdk_id_payment_channel")).getChildCount() == 1, 10000));
        ((RelativeLayout) mHost.view("mosdk_id_payment_channel")).getChildAt(0).performClick();
        // Tapping that entry buys through the mycard channel: order MYCARD00000001 is created and,
        // unpaid, the buy fails with the same code as a Google one.
        assertTrue(mHost.waitLog("Game.buyProductFailure: MOError: 300106|"));
        assertEquals("mycard", mHost.server.pay.orders.get("MYCARD00000001").channel);

        // For gems_none the list must show the localized network error as a toast.
        MOPlatform.instance().showPaymentList(mMain, product("gems_none"), new HashMap<>());
        String aText = MOUtil.getLocalizedString(mHost.app, "mosdk_str_i_network_error");
        assertTrue(mHost.runUntil(() -> aText.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
