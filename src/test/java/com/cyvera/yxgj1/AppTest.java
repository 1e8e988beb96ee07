package com.cyvera.yxgj1;

import static org.junit.Assert.assertTrue;

import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.TermsForm;

import org.junit.After;

import standin.Host;
import standin.StandInServer;

/** What the app's tests share: fresh servers and SDK for each test, and the way to the login form. */
public abstract class AppTest {
    protected Host mHost;
    protected MainActivity mMain;

    @After
    public void tearDown() throws Exception {
        // Resets the host after every test, so nothing one test leaves behind carries into the
        // next.
        Host.reset();
    }

    /** Starts the app without the startup ad. */
    protected void start() throws Exception {
        // The "sync" ad space is removed before the host starts, so the first dialog the app shows
        // is the terms form and not the startup ad.
        StandInServer.start().ads.spaces.remove("sync");
        mHost = Host.start();
        mMain = (MainActivity) mHost.activities.get(0);
    }

    /** Starts the app and agrees to the terms its login opens, up to the login form. */
    protected void startToLogin() throws Exception {
        start();
        form(TermsForm.class);
        mHost.click("mosdk_id_check1");
        mHost.click("mosdk_id_check2");
        mHost.click("mosdk_id_agree");
        form(LoginForm.class);
    }

    protected void form(Class<?> aClass) throws Exception {
        // Waits up to 10 seconds. On failure the message names what was on screen instead.
        assertTrue(aClass.getSimpleName() + " expected, shown: " + mHost.screen(),
            mHost.runUntil(() -> aClass.isInstance(mHost.dialog()), 10000));
    }
}
