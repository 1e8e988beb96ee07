/*
 * Drives the account screens end to end under Robolectric. Each test begins with start or
 * startToLogin from AppTest, clicks views by resource name through mHost, and checks the forms
 * shown, toasts, game log lines and what the passport server recorded. Accounts are put straight
 * into the server's map with digested passwords, so login, join and bind outcomes can be compared
 * with server state. Waits use runUntil, waitLog and pump with limits, and game callbacks are seen
 * only through the "Game." lines MainActivity logs.
 */
package com.cyvera.yxgj1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.caltanix.mosdk.MOLogoPlace;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.caltanix.ui.AboutForm;
import com.caltanix.mosdk.caltanix.ui.AccountForm;
import com.caltanix.mosdk.caltanix.ui.BindForm;
import com.caltanix.mosdk.caltanix.ui.HelpForm;
import com.caltanix.mosdk.caltanix.ui.JoinForm;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.SettingForm;
import com.caltanix.mosdk.caltanix.ui.TermsForm;
import com.caltanix.mosdk.caltanix.ui.UsersForm;
import com.caltanix.mosdk.caltanix.ui.WebForm;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOWebForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Host;
import standin.Passport;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {
    /**
     * Looks up a field by resource name and replaces its text; the cast fails if the name belongs
     * to another kind of view.
     */
    private void type(String aName, String aText) {
        EditText aField = mHost.view(aName);
        aField.setText(aText);
    }

    private void toast(String aName) throws Exception {
        // The expected text comes from the string resource, so the check follows the app's locale.
        String aText = MOUtil.getLocalizedString(mHost.app, aName);
        // Only the latest toast counts, and the wait is limited to 10000.
        assertTrue("toast " + aName, mHost.runUntil(() -> aText.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    private Passport.Account account(String aName, String aPassword) {
        Passport.Account aAccount = new Passport.Account();
        // E.g. "alice" hashes to 92903040, so the uid is 200000 + 40 + 1000 = 201040. A negative
        // hash keeps its sign under %, so uids range from 200001 to 201999.
        aAccount.uid = Integer.toString(200000 + aName.hashCode() % 1000 + 1000);
        aAccount.account = aName;
        // Stored as MOUtil.digest, the same form the join and bind tests compare server passwords
        // with.
        aAccount.password = MOUtil.digest(aPassword);
        aAccount.token = "t-" + aName;
        // Stored under the name, replacing any account with that name.
        mHost.server.passport.accounts.put(aName, aAccount);
        return aAccount;
    }

    private void login(String aName, String aPassword) throws Exception {
        type("mosdk_et_user", aName);
        type("mosdk_et_pwd", aPassword);
        mHost.click("mosdk_id_login");
    }

    /**
     * Counts login lines among those newLog returns. Tests call it and drop the result right
     * before a login click, then wait for it to return 1.
     */
    private int successes() {
        int aCount = 0;
        for (String aLine : mHost.newLog()) {
            if (aLine.startsWith("Game.loginSuccess")) aCount++;
        }
        return aCount;
    }

    private void item(int aPosition) throws Exception {
        ListView aList = mHost.view("mosdk_lv_items");
        // Clicks the row at aPosition with the row view built by the adapter and the position as
        // id, then pumps so the form it opens shows.
        aList.performItemClick(aList.getAdapter().getView(aPosition, null, aList), aPosition, aPosition);
        mHost.pump();
    }

    @Test
    public void termsOpenTheirPagesAndAgreeOrDisagree() throws Exception {
        start();
        form(TermsForm.class);
        // The first terms link opens MOWebForm on its terms page, and back returns to the terms
        // form.
        mHost.click("mosdk_id_more1");
        form(MOWebForm.class);
        WebView aWeb = mHost.view("mosdk_wv_web");
        assertEquals("http://graph.sdk.example/passport/terms1.html", shadowOf(aWeb).getLastLoadedUrl());
        mHost.click("mosdk_id_back");
        form(TermsForm.class);
        // Disagreeing cancels the login and stores no agreement.
        mHost.click("mosdk_id_disagree");
        assertTrue(mHost.waitLog("Game.loginCancelled"));
        assertFalse(Defaults.getTermsAgreed(mHost.app));

        // Agree stays disabled until both boxes are checked; one is not enough.
        assertFalse(mHost.view("mosdk_id_agree").isEnabled());
        mHost.click("mosdk_id_check1");
        assertFalse(mHost.view("mosdk_id_agree").isEnabled());
        mHost.click("mosdk_id_check2");
        assertTrue(mHost.view("mosdk_id_agree").isEnabled());
        // Agreeing moves to the login form and stores the agreement.
        mHost.click("mosdk_id_agree");
        form(LoginForm.class);
        assertTrue(Defaults.getTermsAgreed(mHost.app));
    }

    /**
     * In the web form shown: a link on its host loads inside, another host's opens outside, and
     * the page's calls made on the bridge thread throw nothing there.
     */
    private void webForm(String aWebName, Runnable aBridgeCalls) throws Exception {
        WebView aWeb = mHost.view(aWebName);
        WebViewClient aClient = shadowOf(aWeb).getWebViewClient();
        // A link on the form's own host loads in the WebView, while another host goes to
        // mHost.opened as an outside intent; the two asserts below check each case.
        aClient.shouldOverrideUrlLoading(aWeb, "http://graph.sdk.example/passport/terms2.html");
        aClient.shouldOverrideUrlLoading(aWeb, "http://www.example.com/");
        mHost.pump();
        assertEquals("http://graph.sdk.example/passport/terms2.html", shadowOf(aWeb).getLastLoadedUrl());
        assertEquals("http://www.example.com/", mHost.opened.get(mHost.opened.size() - 1).getDataString());

        // The calls run on a separate thread, as a page bridge would make them, and any uncaught
        // throwable is collected. Joining before pump lets the UI work they posted run before the
        // caller's asserts.
        List<Throwable> aThrown = new ArrayList<>();
        Thread aBridge = new Thread(aBridgeCalls);
        aBridge.setUncaughtExceptionHandler((aThread, aError) -> aThrown.add(aError));
        aBridge.start();
        aBridge.join();
        mHost.pump();
        // An empty list prints as "[]", so any collected throwable makes this fail and shows it.
        assertEquals("[]", aThrown.toString());
    }

    @Test
    public void theWebFormOpensOtherHostsOutsideAndDoesBridgeCallsOnTheUiThread() throws Exception {
        start();
        form(TermsForm.class);
        HashMap<String, Object> aArgs = new HashMap<>();
        // The form's arguments: the page to load and whether it may be closed.
        aArgs.put("arg.url", "http://graph.sdk.example/passport/terms1.html");
        aArgs.put("arg.closable", true);
        MOActivity.getActivity().state(WebForm.class, aArgs, true);
        form(WebForm.class);
        WebForm aForm = (WebForm) mHost.dialog();
        webForm("wvWeb", () -> {
            aForm.setTitle("Terms");
            aForm.showCloseButton(false);
        });
        assertEquals("Terms", mHost.<TextView>view("tvTitle").getText().toString());
        // INVISIBLE rather than GONE after showCloseButton(false) from the bridge thread.
        assertEquals(View.INVISIBLE, mHost.view("btnClose").getVisibility());
    }

    @Test
    public void aTermsPageOpensOtherHostsOutsideAndTakesPageCallsFromItsBridgeThread() throws Exception {
        start();
        form(TermsForm.class);
        mHost.click("mosdk_id_more1");
        form(MOWebForm.class);
        MOWebForm aForm = (MOWebForm) mHost.dialog();
        webForm("mosdk_wv_web", () -> {
            aForm.setTitle("Terms");
            aForm.showBackButton(false);
            aForm.showCloseButton(true);
            aForm.showToast("Terms");
        });
        assertEquals("Terms", mHost.<TextView>view("mosdk_tb_title").getText().toString());
        // Each bridge call reached the UI: back hidden, close shown and the toast text set.
        assertEquals(View.INVISIBLE, mHost.view("mosdk_id_back").getVisibility());
        assertEquals(View.VISIBLE, mHost.view("mosdk_id_close").getVisibility());
        assertEquals("Terms", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountLoginChecksItsFieldsAndTheServer() throws Exception {
        startToLogin();
        Passport.Account aAlice = account("alice", "secret1");
        // With both fields empty the account check fires first; the password check comes only once
        // a name is typed.
        mHost.click("mosdk_id_login");
        toast("mosdk_str_i_acc_empty");
        type("mosdk_et_user", "alice");
        mHost.click("mosdk_id_login");
        toast("mosdk_str_i_pwd_empty");
        // A wrong password fails with the account-or-password toast, and no login is reported.
        login("alice", "wrong");
        toast("mosdk_str_i_acc_or_pwd_error");
        assertFalse(mHost.logged("Game.loginSuccess"));

        login("alice", "secret1");
        // For alice the line reads "Game.loginSuccess: 201040 alice".
        assertTrue(mHost.waitLog("Game.loginSuccess: " + aAlice.uid + " alice"));
        assertEquals("alice", MOPlatform.instance().getUser().getName());
        // The last user is stored by uid, not by name.
        assertEquals(aAlice.uid, Defaults.getLastUser(mHost.app));
    }

    @Test
    public void joinChecksEachFieldInOrderThenLogsIn() throws Exception {
        startToLogin();
        account("alice", "secret1");
        mHost.click("mosdk_id_join");
        form(JoinForm.class);
        // Rows with an empty first entry click join and expect that toast; the other rows type
        // into a field. Each check fires only once the earlier ones pass: name, password, password
        // length (five characters refused, six accepted), confirmation, match, email, then email
        // format.
        String[][] aSteps = {
            {"", "mosdk_str_i_acc_new_empty"},
            {"mosdk_et_user", "alice"}, {"", "mosdk_str_i_pwd_empty"},
            {"mosdk_et_pwd1", "12345"}, {"", "mosdk_str_i_pwd1_invalid"},
            {"mosdk_et_pwd1", "123456"}, {"", "mosdk_str_i_pwd2_empty"},
            {"mosdk_et_pwd2", "654321"}, {"", "mosdk_str_i_pwd2_n_match"},
            {"mosdk_et_pwd2", "123456"}, {"", "mosdk_str_i_email_empty"},
            {"mosdk_et_email", "bob@"}, {"", "mosdk_str_i_email_invalid"},
        };
        for (String[] aStep : aSteps) {
            if (aStep[0].isEmpty()) {
                mHost.click("mosdk_id_join");
                toast(aStep[1]);
            } else {
                type(aStep[0], aStep[1]);
            }
        }
        type("mosdk_et_email", "bob@example.com");
        mHost.click("mosdk_id_join");
        // With every field valid the server refuses the existing name, and its reply is shown as
        // the toast text unchanged.
        assertTrue(mHost.runUntil(() -> "20|account exists: alice".equals(ShadowToast.getTextOfLatestToast()), 10000));

        type("mosdk_et_user", "bob");
        mHost.click("mosdk_id_join");
        // Changing the name to bob is enough to join and log in; the server then holds bob's
        // digested password.
        assertTrue(mHost.waitLog(" bob"));
        assertEquals(MOUtil.digest("123456"), mHost.server.passport.accounts.get("bob").password);
    }

    @Test
    public void guestLoginWarnsOncePerAccount() throws Exception {
        startToLogin();
        mHost.click("mosdk_id_guest");
        // The first guest login shows the guest-risk warning.
        toast("mosdk_str_i_guest_risks");
        assertTrue(mHost.waitLog("@yk"));
        assertTrue(MOPlatform.instance().getUser().isGuestAccount());
        // Counted after the first warning; the second guest login must not raise it.
        int aToasts = ShadowToast.shownToastCount();

        MOPlatform.instance().logout(mMain);
        assertTrue(mHost.waitLog("Game.logoutSuccess"));
        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
        successes();
        mHost.click("mosdk_id_guest");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));
        // The same guest logs in again with no new toast.
        assertEquals(aToasts, ShadowToast.shownToastCount());
    }

    @Test
    public void storedAccountsEnterPauseOpenAndAdd() throws Exception {
        startToLogin();
        account("alice", "secret1");
        login("alice", "secret1");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        // The enter button shows a countdown text built with 5, and the stored account then logs
        // in with no click within 8000.
        assertEquals(MOUtil.getLocalizedString(mHost.app, "mosdk_str_list_form_btn_enter_s", 5),
            ((Button) mHost.view("mosdk_id_enter")).getText().toString());
        assertTrue(mHost.runUntil(() -> successes() == 1, 8000));

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        // Pausing stops the automatic entry and shows the settings button; nothing logs in for
        // 6500.
        mHost.click("mosdk_id_pause");
        assertEquals(View.VISIBLE, mHost.view("mosdk_id_setting").getVisibility());
        assertFalse(mHost.runUntil(() -> successes() > 0, 6500));
        // The first stored row opens AccountForm for the current user with its display name, and
        // that form's enter button logs in.
        item(0);
        form(AccountForm.class);
        assertEquals(MOUtil.getDisplayName(mHost.app, MOPlatform.instance().getUser()),
            ((TextView) mHost.view("mosdk_tv_user")).getText().toString());
        mHost.click("mosdk_id_enter");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        // Adding from the users form leads to the login form.
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
    }

    @Test
    public void aProviderLogoutLogsNoOneIn() throws Exception {
        startToLogin();
        // Which button belongs to the provider depends on the order getAuthIds returns.
        mHost.click(MOPlatform.instance().getAuthIds()[0].equals("auth.google") ? "mosdk_id_auth1" : "mosdk_id_auth0");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));
        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        mHost.click("mosdk_id_pause");
        // A provider logout while the users form is paused must not log anyone in within 2000.
        MOPlatform.instance().getAuth("auth.google").authLogout();
        assertFalse(mHost.runUntil(() -> successes() > 0, 2000));
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
        // The same holds on the login form.
        MOPlatform.instance().getAuth("auth.google").authLogout();
        assertFalse(mHost.runUntil(() -> successes() > 0, 2000));
    }

    @Test
    public void aRejectedTokenTakesTheReloginRoute() throws Exception {
        startToLogin();
        Passport.Account aAlice = account("alice", "secret1");
        login("alice", "secret1");
        assertTrue(mHost.waitLog("Game.loginSuccess"));
        // The server now holds a different token for alice, so the token stored on the device no
        // longer matches.
        aAlice.token = "revoked";

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        mHost.click("mosdk_id_enter");
        // Entering with the stale token shows the repeat-login toast and returns to the login form
        // with alice's name filled in.
        toast("mosdk_str_i_acc_repeat");
        form(LoginForm.class);
        assertEquals("alice", ((EditText) mHost.view("mosdk_et_user")).getText().toString());
    }

    @Test
    public void atFiveStoredAccountsANewOneIsRefusedAndAStoredOneEnters() throws Exception {
        startToLogin();
        // Round 1 logs in as guest and rounds 2 to 6 log in as user2 to user6 through the add
        // button. Rounds 1 to 5 each end in one login and fill the five stored places.
        for (int aIndex = 1; aIndex <= 6; aIndex++) {
            account("user" + aIndex, "secret1");
            if (aIndex > 1) {
                MOPlatform.instance().login(mMain);
                form(UsersForm.class);
                mHost.click("mosdk_id_add");
                form(LoginForm.class);
            }
            successes();
            if (aIndex == 1) mHost.click("mosdk_id_guest");
            else login("user" + aIndex, "secret1");
            if (aIndex < 6) assertTrue(mHost.runUntil(() -> successes() == 1, 10000));
        }
        // The sixth account is refused with the limit toast, and five stay stored.
        toast("mosdk_str_i_acc_num_limit");
        assertEquals(5, Plugin.instance().getUsersCount());

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        // Entering a stored account at the limit works and stores nothing new.
        mHost.click("mosdk_id_enter");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));
        assertEquals(5, Plugin.instance().getUsersCount());

        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
        // Logging in again as the stored guest also works at the limit, as it adds no new entry.
        mHost.click("mosdk_id_guest");
        assertTrue(mHost.runUntil(() -> successes() == 1, 10000));
        assertEquals(5, Plugin.instance().getUsersCount());
    }

    @Test
    public void userCenterShowsTheAccountSettingsAndLogsOut() throws Exception {
        startToLogin();
        Passport.Account aAlice = account("alice", "secret1");
        login("alice", "secret1");
        assertTrue(mHost.waitLog("Game.loginSuccess"));

        MOPlatform.instance().showUserCenter(mMain);
        form(AccountForm.class);
        // The bind button is hidden for a password account like alice.
        assertEquals(View.INVISIBLE, mHost.view("mosdk_id_bind").getVisibility());
        mHost.click("mosdk_id_setting");
        form(SettingForm.class);
        // Settings row 0 opens help and row 1 opens about.
        item(0);
        form(HelpForm.class);
        mHost.click("mosdk_id_back");
        form(SettingForm.class);
        item(1);
        form(AboutForm.class);
        ListView aList = mHost.view("mosdk_lv_items");
        List<String> aRows = new ArrayList<>();
        // Reads the text of each about row; there is one row per plugin, and the expected version
        // row must be among them.
        for (int aIndex = 0; aIndex < aList.getAdapter().getCount(); aIndex++) {
            TextView aRow = aList.getAdapter().getView(aIndex, null, aList).findViewById(
                MOUtil.getIdentifier(mHost.app, "mosdk_tv_text"));
            aRows.add(aRow.getText().toString());
        }
        assertEquals(MOPlatform.instance().getPluginsCount(), aRows.size());
        assertTrue(aRows.toString(), aRows.contains("Caltanix Services 1.0.10001/1.0.10010"));
        mHost.click("mosdk_id_back");
        mHost.click("mosdk_id_back");
        form(AccountForm.class);

        // Logout reports alice's uid, empties the stored users, clears the current and last user,
        // and shows the login form.
        mHost.click("mosdk_id_logout");
        assertTrue(mHost.waitLog("Game.logoutSuccess: " + aAlice.uid));
        assertEquals(0, Plugin.instance().getUsersCount());
        assertNull(MOPlatform.instance().getUser());
        assertEquals("", Defaults.getLastUser(mHost.app));
        form(LoginForm.class);
    }

    @Test
    public void userCenterLogoStandsInItsCornerOnceAndOpensTheAccount() throws Exception {
        startToLogin();
        account("alice", "secret1");
        login("alice", "secret1");
        assertTrue(mHost.waitLog("Game.loginSuccess"));
        ViewGroup aContent = mMain.findViewById(android.R.id.content);

        // After the first call the logo is the content view's only child, placed top right, and
        // clicking it opens AccountForm.
        MOPlatform.instance().showUserCenterLogo(mMain, MOLogoPlace.RIGHT_UPPER);
        assertEquals(1, aContent.getChildCount());
        ImageButton aLogo = (ImageButton) aContent.getChildAt(0);
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) aLogo.getLayoutParams()).gravity);
        aLogo.performClick();
        form(AccountForm.class);

        // A second call moves the same button to the lower left instead of adding another: still
        // one child, with new gravity on aLogo.
        MOPlatform.instance().showUserCenterLogo(mMain, MOLogoPlace.LEFT_LOWER);
        assertEquals(1, aContent.getChildCount());
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) aLogo.getLayoutParams()).gravity);
        // A null activity is refused with a log line.
        MOPlatform.instance().showUserCenterLogo(null, MOLogoPlace.LEFT_LOWER);
        assertTrue(mHost.logged("Caltanix.showUserCenterLogo: invalid activity"));
    }

    @Test
    public void userCenterBindsAGuestAndOpensLoginWithoutAUser() throws Exception {
        startToLogin();
        // Without a logged-in user the user center opens the login form.
        MOPlatform.instance().showUserCenter(mMain);
        form(LoginForm.class);
        mHost.click("mosdk_id_guest");
        assertTrue(mHost.waitLog("@yk"));

        MOPlatform.instance().showUserCenter(mMain);
        form(AccountForm.class);
        // A guest's account form offers binding; BindForm uses the join form's field names and
        // button.
        mHost.click("mosdk_id_bind");
        form(BindForm.class);
        type("mosdk_et_user", "carol");
        type("mosdk_et_pwd1", "123456");
        type("mosdk_et_pwd2", "123456");
        type("mosdk_et_email", "carol@example.com");
        mHost.click("mosdk_id_join");
        // Binding turns the guest into the named account carol, neither guest nor quick, with her
        // digested password on the server.
        assertTrue(mHost.runUntil(() -> "carol".equals(MOPlatform.instance().getUser().getName()), 10000));
        MOUser aUser = MOPlatform.instance().getUser();
        assertFalse(aUser.isGuestAccount() || aUser.isQuickAccount());
        assertEquals(MOUtil.digest("123456"), mHost.server.passport.accounts.get("carol").password);
    }

    @Test
    public void logoutReportsTheIdAndTheStoredListSurvivesARestartInOrder() throws Exception {
        // A current Android: no IMEI or SIM serial for the app, and the placeholder MAC.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        startToLogin();
        Passport.Account aAlice = account("alice", "secret1");
        login("alice", "secret1");
        assertTrue(mHost.waitLog("Game.loginSuccess"));
        MOPlatform.instance().login(mMain);
        form(UsersForm.class);
        mHost.click("mosdk_id_pause");
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
        mHost.click("mosdk_id_guest");
        assertTrue(mHost.waitLog("@yk"));
        assertTrue(MOPlatform.instance().logined());
        String aGuest = MOPlatform.instance().getUser().getID();
        // The device id then takes the uuid: form.
        assertTrue(MOPlatform.instance().getUser().getDevice().startsWith("uuid:"));

        MOPlatform.instance().logout(mMain);
        // Logout reports the guest's id and leaves no current user.
        assertTrue(mHost.waitLog("Game.logoutSuccess: " + aGuest));
        assertFalse(MOPlatform.instance().logined());
        assertNull(MOPlatform.instance().getUser());

        // After restart the users form lists both accounts: the guest, who logged in last, first,
        // and alice second with her token.
        mHost.restart();
        form(UsersForm.class);
        Plugin aPlugin = Plugin.instance();
        assertEquals(2, aPlugin.getUsersCount());
        assertTrue(aPlugin.getUserAt(0).isGuestAccount());
        assertEquals(aAlice.uid, aPlugin.getUserAt(1).getID());
        assertEquals(aAlice.token, aPlugin.getUserAt(1).getToken());
        // The second stored line is alice's; the -1 limit keeps trailing empty fields, so the
        // count is 20 even when the last fields are empty.
        assertEquals(20, Defaults.getUserList(mHost.app).split("\n")[1].split("\t", -1).length);
        mHost.click("mosdk_id_add");
        form(LoginForm.class);
        mHost.click("mosdk_id_guest");
        // A new guest login on the same device gets the same guest id back.
        assertTrue(mHost.waitLog("Game.loginSuccess: " + aGuest));
    }

    @Test
    public void aLegacyStoreWithTrailingEmptyTokensMovesIntoTheList() throws Exception {
        // A legacy store of parallel comma lists of uids, names and tokens. The token list ends in
        // an empty item, which String.split without a negative limit drops, leaving one token for
        // two uids; both accounts must still move into the list.
        RuntimeEnvironment.getApplication().getSharedPreferences("caltanix_accounts", Context.MODE_PRIVATE).edit()
            .putString("account_uid", "200001,200002").putString("account_user", "alice,bob")
            .putString("account_token", "t-alice,").commit();
        start();
        form(TermsForm.class);
        assertEquals(2, Plugin.instance().getUsersCount());
    }
}
