/*
 * Drives the app under Robolectric through Facebook login, sharing, the SNS view and app events,
 * and checks each outcome against the SDK's log lines, the test server's per-user records, toasts
 * and the intents the host returned. Every test first calls facebookLogin, which builds on the
 * inherited startToLogin and ends logged in with a quick account. mHost.resultCode decides how the
 * next started activity returns, so a test sets it before an action and puts RESULT_OK back
 * afterwards. The find and toast helpers poll for up to ten seconds, so views and toasts that
 * appear asynchronously are waited for rather than read at once.
 */
package com.cyvera.yxgj1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShare;
import com.caltanix.mosdk.MOShareType;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.facebook.SnsViewForm;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends AppTest {
    /** Logs in with Facebook from the login form's auth button, after a refused and a cancelled try. */
    private MOUser facebookLogin() throws Exception {
        startToLogin();
        // The button id depends on the order of the auth ids: auth1 when Facebook is the first
        // listed auth, auth0 otherwise.
        String aButton = MOPlatform.instance().getAuthIds()[0].equals("auth.facebook") ? "mosdk_id_auth1" : "mosdk_id_auth0";
        // The next Facebook callback fails with this exception, so the first tap must end in
        // FBClient.onError.
        CallbackManager.failNext(new FacebookAuthorizationException("stand-in refusal"));
        mHost.click(aButton);
        assertTrue(mHost.waitLog("FBClient.onError: "));
        // A cancelled activity result turns the second tap into FBClient.onCancel; after both
        // tries no login may have been reported yet.
        mHost.resultCode = Activity.RESULT_CANCELED;
        mHost.click(aButton);
        assertTrue(mHost.waitLog("FBClient.onCancel"));
        assertFalse(mHost.logged("Game.loginSuccess"));

        // Only this third tap, with a normal result, may log in; the user is read from the
        // platform once Game.loginSuccess is logged.
        mHost.resultCode = Activity.RESULT_OK;
        mHost.click(aButton);
        assertTrue(mHost.waitLog("Game.loginSuccess"));
        return MOPlatform.instance().getUser();
    }

    /**
     * Resolves the key to its localized text and waits up to 10000 ms for the latest toast to
     * equal it exactly; on timeout it returns false, leaving the assertion to the caller.
     */
    private boolean toast(String aValue) throws Exception {
        String aText = MOPlatform.instance().getValue(aValue);
        return mHost.runUntil(() -> aText.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The view of the SNS form that shows that text. */
    private static View find(View aView, String aText) {
        // Depth-first over the view tree, the first TextView (Buttons included, since they extend
        // TextView) whose text matches exactly wins; a leaf that doesn't match yields null.
        if (aView instanceof TextView && aText.equals(((TextView) aView).getText().toString())) return aView;
        if (aView instanceof ViewGroup) {
            for (int aIndex = 0; aIndex < ((ViewGroup) aView).getChildCount(); aIndex++) {
                View aFound = find(((ViewGroup) aView).getChildAt(aIndex), aText);
                if (aFound != null) return aFound;
            }
        }
        return null;
    }

    private View find(String aValue) throws Exception {
        String aText = MOPlatform.instance().getValue(aValue);
        View[] aFound = new View[1];
        // The one-element array carries the match out of the lambda, since a lambda can't assign a
        // local; each poll searches the current dialog's decor view anew, and the assertion
        // message is the text that was never found.
        assertTrue(aText, mHost.runUntil(() -> (aFound[0] = find(mHost.dialog().getWindow().getDecorView(), aText)) != null, 10000));
        return aFound[0];
    }

    @Test
    public void facebookLoginReportsErrorAndCancelThenLogsInAQuickAccount() throws Exception {
        MOUser aUser = facebookLogin();
        // Quick account and Facebook binding must both hold, and the account name is the device
        // id, "@", then the Facebook id, e.g. "d1" and "f9" give "d1@f9".
        assertTrue(aUser.isQuickAccount() && aUser.isFacebookBound());
        assertEquals(aUser.getDevice() + "@" + aUser.getFacebookID(), aUser.getAccount());
        assertTrue(mHost.server.passport.accounts.containsKey(aUser.getAccount()));
    }

    @Test
    public void aLinkOrPhotoShareReportsToTheShareListener() throws Exception {
        facebookLogin();
        Bundle aLink = new Bundle();
        aLink.putString("action", "update");
        aLink.putString("title", "Title");
        aLink.putString("desc", "Desc");
        aLink.putString("url", "https://ad.service.example/landing");
        aLink.putString("img", "https://ad.service.example/img/ad.png");
        MOPlatform.instance().share(mMain, MOShareType.Facebook, aLink);
        assertTrue(mHost.waitLog("Game.onShareSuccess"));
        // The last intent the host returned is the one this share started; its content extra must
        // carry the link's URL.
        Intent aShared = mHost.returned.get(mHost.returned.size() - 1);
        assertTrue(aShared.getStringExtra("content"), aShared.getStringExtra("content").contains("https://ad.service.example/landing"));

        // The sequence covers cancel, then error, then success; the forced error needs resultCode
        // back at RESULT_OK so that failNext, not a cancel, decides the outcome.
        mHost.resultCode = Activity.RESULT_CANCELED;
        MOPlatform.instance().share(mMain, MOShareType.Facebook, aLink);
        assertTrue(mHost.waitLog("Game.onShareCancel"));
        mHost.resultCode = Activity.RESULT_OK;
        CallbackManager.failNext(new FacebookException("stand-in error"));
        Bundle aPhoto = new Bundle();
        aPhoto.putString("action", "photo");
        MOPlatform.instance().share(mMain, MOShareType.Facebook, aPhoto);
        assertTrue(mHost.waitLog("Game.onShareError"));
        // Called once and discarded to set where the next check starts, so the earlier
        // onShareSuccess cannot satisfy the poll below.
        mHost.newLog();
        MOPlatform.instance().share(mMain, MOShareType.Facebook, aPhoto);
        assertTrue(mHost.runUntil(() -> mHost.newLog().contains("Game.onShareSuccess"), 10000));
    }

    @Test
    public void theSnsViewFillsItsTabsReportsAndFollowsTheForm() throws Exception {
        MOUser aUser = facebookLogin();
        MOShare aShare = MOPlatform.instance().getShare(MOShareType.Facebook);
        // The red dot is checked before the view is ever shown; after the visit at the end it must
        // be gone.
        assertTrue(aShare.havRedDot(mMain));
        aShare.showSnsView(mMain, aUser, new MOGameUser("g1", "s1", "zh-Hant"), new Bundle());
        assertTrue(mHost.runUntil(() -> mHost.dialog() instanceof SnsViewForm, 10000));
        assertTrue(aShare.checkSnsView());

        // Like: the page's 120 likes reach the 10 and 100 tiers, not the 1000 one.
        Button aStatus = (Button) find("mosdk_facebook_t_like_reached");
        // Reached and unreached tier buttons are told apart by the drawable resource their
        // background was created from.
        int aReach = MOUtil.getDrawableIdentifier(mHost.app, "mosdk_facebook_icon_reach");
        assertEquals(aReach, shadowOf(aStatus.getBackground()).getCreatedFromResId());
        Button aNot = (Button) find("mosdk_facebook_t_like_unreach");
        assertEquals(MOUtil.getDrawableIdentifier(mHost.app, "mosdk_facebook_icon_unreach"),
            shadowOf(aNot.getBackground()).getCreatedFromResId());
        assertTrue(mHost.runUntil(() -> mHost.server.facebook.users.get(aUser.getID()).likes == 120, 10000));

        // Tapping the activity description opens a popup with the like text; its close button must
        // remove that popup from the screen.
        find("mosdk_facebook_t_act_desc").performClick();
        TextView aDes = mHost.view("mosdk_facebook_des_content");
        assertEquals(MOPlatform.instance().getValue("mosdk_facebook_txt_act_desc_like"), aDes.getText().toString());
        mHost.view("mosdk_facebook_des_close").performClick();
        assertNull(mHost.view("mosdk_facebook_des_content"));

        // Share: the tab's ad and button; a share reports to /facebook/onshare.
        mHost.click("mosdk_fb_share");
        // The share tab's download must be logged before its button is tapped; the share then
        // shows the success toast and counts one share on the server.
        assertTrue(mHost.runUntil(() -> mHost.logged("FBShare.downloaded"), 10000));
        find("mosdk_facebook_t_share_btn").performClick();
        assertTrue(toast("mosdk_facebook_txt_success"));
        assertEquals(1, mHost.server.facebook.users.get(aUser.getID()).shares);

        // Invite: the two friends picked reach the server; the request carries the configured
        // title and message.
        mHost.click("mosdk_fb_invite");
        // Clears the share's success toast, which has the same text, so the check below can only
        // match a toast from the invite.
        ShadowToast.reset();
        // The next game request picks friends f1 and f2, which the server must count as 2 invites.
        GameRequestDialog.pickNext("f1,f2");
        find("mosdk_facebook_t_invite_btn").performClick();
        assertTrue(toast("mosdk_facebook_txt_success"));
        assertTrue(mHost.runUntil(() -> mHost.server.facebook.users.get(aUser.getID()).invites == 2, 10000));
        Intent aRequest = mHost.returned.get(mHost.returned.size() - 1);
        assertEquals(MOPlatform.instance().getValue("mosdk_facebook_invite_title"), aRequest.getStringExtra("title"));
        assertEquals(MOPlatform.instance().getValue("mosdk_facebook_invite_msg"), aRequest.getStringExtra("message"));

        assertFalse(aShare.havRedDot(mMain));
        aShare.closeSnsView();
        mHost.pump();
        // After closing, the view is no longer open and only MainActivity remains among the host's
        // activities.
        assertFalse(aShare.checkSnsView());
        assertNotNull(mHost.activities.get(0));
        assertFalse(mHost.activities.stream().anyMatch(aActivity -> aActivity.getClass() != MainActivity.class));

        // Reopened, the tab shows 2 of 3 invites; the game's own invite of one friend counts too.
        aShare.showSnsView(mMain, aUser, new MOGameUser("g1", "s1", "zh-Hant"), new Bundle());
        find("mosdk_facebook_t_like_reached");
        mHost.click("mosdk_fb_invite");
        // Two of three invites done: 2 / 3 is about 66.7, which the bar shows as 67.
        assertEquals("Invited 2 of 3", ((TextView) mHost.view("mosdk_facebook_progressBar_text")).getText().toString());
        assertEquals(67, ((ProgressBar) mHost.view("mosdk_facebook_progressBar")).getProgress());
        // An invite made by the game through the API, with one friend picked, raises the server
        // count from 2 to 3.
        GameRequestDialog.pickNext("f3");
        aShare.invite(mMain, new Bundle());
        assertTrue(mHost.runUntil(() -> mHost.server.facebook.users.get(aUser.getID()).invites == 3, 10000));

        // A second tap opens the view again over the first; closed, it is destroyed cleanly.
        aShare.showSnsView(mMain, aUser, new MOGameUser("g1", "s1", "zh-Hant"), new Bundle());
        find("mosdk_facebook_t_like_reached");
        aShare.closeSnsView();
        mHost.pump();
        assertFalse(aShare.checkSnsView());
    }

    @Test
    public void appEventsActivateDeactivateAndLogPurchasesInTheirCurrency() throws Exception {
        facebookLogin();
        MOPlatform aPlatform = MOPlatform.instance();
        // Activating and then deactivating must each leave their own log line.
        aPlatform.active(mMain);
        aPlatform.inactive(mMain);
        assertTrue(mHost.logged("Facebook: actived") && mHost.logged("Facebook: inactived"));

        MOEvent aEnd = new MOEvent(this, "event.platform.billing.end");
        // The same product and price is ended twice, through the gp channel and then the mycard
        // channel.
        aEnd.put("arg.product", new MOProduct("gems_60", "gp", "zh-Hant", "", "", "NT$30", "TWD", "NT$", 30000000L, "1001"));
        aEnd.put("arg.context", mMain);
        aPlatform.trigger(aEnd);
        aEnd.put("arg.product", new MOProduct("gems_60", "mycard", "zh-Hant", "", "", "NT$30", "TWD", "NT$", 30000000L, "2003"));
        aPlatform.trigger(aEnd);
        // Expected are one purchase logged as 30.0 TWD and one as 30 times 0.032 in USD, and
        // exactly two logPurchase lines from the Facebook app events logger.
        assertTrue(mHost.logged("FBClient.eventTriggered:30.0:TWD"));
        assertTrue(mHost.logged("FBClient.eventTriggered:" + 30 * 0.032f + ":USD"));
        assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").stream().filter(aItem -> aItem.msg.contains("logPurchase")).count());
    }
}
