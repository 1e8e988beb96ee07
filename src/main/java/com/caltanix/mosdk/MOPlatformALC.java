/*
 * Runs SDK start-up once, when the app's main activity is first created. It syncs settings on a
 * background thread and requests an ad at the same time, then reports init success or failure
 * after both have returned. The sync result comes back through the SLOT_SYNC slot into syncReturn,
 * and the ad result arrives in adInfo. The flags adReturned, syncReturned, adVisiable and
 * syncSuccess decide which callback reports the outcome. An ad with a positive duration is shown
 * in a progress form, which reports back through clicked or complete. init must run before the
 * main activity is created, and destroy undoes its registrations.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.caltanix.mosdk.sc.MOAdInfo;
import com.caltanix.mosdk.sc.MOClient;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOProgressForm;

import java.util.HashMap;
import java.util.Map;

/**
 * One object serves as slot, lifecycle, activity-state, progress-form and ad listener, so all
 * callbacks share the flags below.
 */
class MOPlatformALC implements
    MOConstants,
    MOSlotListener,
    Application.ActivityLifecycleCallbacks,
    MOActivity.StateListener,
    MOProgressForm.Listener,
    MOTransfer.AdListener
{
    // =========================================================================
    // static fields ...
    // =========================================================================
    private static final String SLOT_SYNC = "slot.alc.sync";
    /**
     * adInfo passes this to MOActivity.start, and onCreate shows the progress form only when the
     * intent's "case" extra equals it.
     */
    private static final String CASE_PROGRESS = "case.progress";

    // =========================================================================
    // instance fields ...
    // =========================================================================
    private boolean adReturned;
    /**
     * Set by syncReturn and read by adInfo and clicked, so whichever result arrives last reports
     * init.
     */
    private boolean syncReturned;
    /**
     * Holds the outcome of both the sync and platform.init, and complete() chooses initSuccess or
     * initFailure from it.
     */
    private boolean syncSuccess;

    /**
     * Guards mainActivityCreated, so a recreated main activity does not start a second sync or ad
     * request.
     */
    private boolean isCreated = false;

    /**
     * Stored in mainActivityCreated; until then it is null and redirect only logs.
     */
    private Activity activity;
    private MOAdInfo adInfo;
    /**
     * True only while the progress form is showing, so syncReturn completes the progress instead
     * of reporting init directly.
     */
    private boolean adVisiable;
    /**
     * Shared with the progress form through "arg.progress"; sync adds one step to its max and
     * syncReturn advances it.
     */
    private MOProgress progress = new MOProgress();
    // =========================================================================
    // ctors / initializers ...
    // =========================================================================
    MOPlatformALC() {
    }

    // =========================================================================
    // instance methods ...
    // =========================================================================
    public void init(MOPlatform platform) {
        // Registers the slot, the lifecycle callbacks and the activity listener, so the main
        // activity's creation and the sync result can reach this object.
        Application app = platform.getApplication();

        { // register slot & listeners ...
            // The sync thread posts its result to this slot, and slotHandled routes it to
            // syncReturn.
            platform.slotRegister(SLOT_SYNC, this);
            app.registerActivityLifecycleCallbacks(this);
            MOActivity.addListener(this);
        }
    }

    public void destroy(MOPlatform platform) {
        Application app = platform.getApplication();

        // With no application, nothing is unregistered, including the slot.
        if (null != app) {
            { // unregister listeners & slot ...
                MOActivity.removeListener(this);
                app.unregisterActivityLifecycleCallbacks(this);
                platform.slotUnregister(SLOT_SYNC);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Application.ActivityLifecycleCallbacks ...
    // -------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reacts only when the class name exactly equals the platform's main activity name, so
        // other activities and subclasses are ignored.
        MOPlatform platform = MOPlatform.instance();

        Class<?> clazz = activity.getClass();
        String clazzName = clazz.getName();
        String mainName = platform.getMainActivityName();

        // only handle the main activity
        if (clazzName.equals(mainName)) {
            MOLog.info("OAC: " + clazzName);

            this.mainActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // empty ...
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // empty ...
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // empty ...
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // empty ...
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // empty ...
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // empty ...
    }

    // -------------------------------------------------------------------------
    // MOSlotListener ...
    // -------------------------------------------------------------------------
    @Override
    public void slotHandled(String id, Map<String, Object> args) {
        // Only SLOT_SYNC is handled, and any other id is ignored.
        switch (id) {
        case SLOT_SYNC:
            this.syncReturn(args);
            break;
        }
    }

    // -------------------------------------------------------------------------
    // MOActivity.StateListener ...
    // -------------------------------------------------------------------------
    @Override
    public boolean onCreate(MOActivity usedActivity, Bundle savedInstanceState) {
        // Returns true only when the "case" extra selects a known state, and false for a missing,
        // empty or unknown case.
        boolean ret = false;
        Intent intent = usedActivity.getIntent();
        String aType = intent.getStringExtra("case");

        if ((null == aType) || (aType.isEmpty())) {
            MOLog.info("ALC.onCreate: invalid type");
            return false;
        }

        switch (aType) {
        case CASE_PROGRESS:
            {
                // The form gets this object as listener, the shared progress, and the ad info that
                // adInfo stored before starting the activity.
                HashMap<String, Object> args = new HashMap<>();

                args.put("arg.listener", this);
                args.put("arg.progress", this.progress);
                args.put("arg.info", this.adInfo);


                usedActivity.state(MOProgressForm.class, args);
                ret = true;
            }
            break;
        }

        return ret;
    }
    @Override
    public void onDestroy(MOActivity usedActivity) {
        // empty ...
    }
    @Override
    public void onPause(MOActivity usedActivity) {
        // empty ...
    }
    @Override
    public void onResume(MOActivity usedActivity) {
        // empty ...
    }
    @Override
    public void onConfigurationChanged(MOActivity usedActivity, Configuration aConfig) {
        // empty ...
    }
    @Override
    public boolean onActivityResult(MOActivity usedActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }
    @Override
    public boolean onNewIntent(MOActivity usedActivity, Intent aIntent) {
        return false;
    }

    // -------------------------------------------------------------------------
    // MOProgressForm.Listener ...
    // -------------------------------------------------------------------------
    @Override
    public void clicked(MOProgressForm form, MOAdInfo info) {
        // A click on the ad dismisses the form and opens its link. Init is then reported here if
        // the sync has returned, or directly by syncReturn() since no ad is showing any more.
        MOActivity act = form.getActivity();

        // The form is dismissed first, then the ad link is opened from the stored main activity.
        act.dismiss();
        this.redirect(info);

        // With the form gone, a sync that returns later reports init directly, and one that has
        // already returned is reported here.
        this.adVisiable = false;
        if (this.syncReturned) this.complete();
    }
    @Override
    public void complete(MOProgressForm form, MOAdInfo info) {
        MOActivity act = form.getActivity();

        act.dismiss();

        { // redirect if needed ...
            // When the form completes, the link opens only if the ad asks for a redirect; init is
            // reported in every case.
            if (info.isRedirect()) this.redirect(info);
        }

        this.complete();
    }

    // -------------------------------------------------------------------------
    // local methods ...
    // -------------------------------------------------------------------------
    private void mainActivityCreated(Activity activity) {
        MOPlatform platform = MOPlatform.instance();
        MOTransfer transfer = platform.getTransfer();

        // Later calls return early, so the init listener, progress, sync and ad request are each
        // set up once.
        if (this.isCreated) {
            MOLog.info("OAC: is created");
            return;
        }

        this.isCreated = true;

        { // set init listener ...
            MOInitListener listener = platform.getInitListener();

            // use the activity as init listener if none is set
            if ((null == listener) && (activity instanceof MOInitListener)) {
                listener = (MOInitListener) activity;
                platform.setInitListener(listener);
            }
        }

        // clear global progress ...
        this.progress.clear();

        { // sync ...
            // Stored before the sync starts so redirect has an activity for any ad link.
            this.activity = activity;
            this.sync(activity);
        }

        { // measure visible frame & request ad ...
            Rect bound = new Rect();
            Window win = activity.getWindow();
            View wv = win.getDecorView();

            // Fills bound with the window's visible display area, and its width and height size
            // the ad request.
            wv.getWindowVisibleDisplayFrame(bound);

            // The ad request and the sync run side by side; adInfo later hides the loading
            // indicator shown below.
            transfer.adInfo(activity, "sync", 0, bound.width(), bound.height(), this);
        }

        // loading
        MOActivity.showLoading(activity, "");
    }

    /**
     * Adds the sync's single step to the progress max before the thread starts, so syncReturn's
     * one-step increment can reach it; after clear, max 0 becomes 1.
     */
    private void sync(final Activity activity) {
        final MOPlatform platform = MOPlatform.instance();

        { // increment max ...
            this.progress.incrementMax(1);
            this.progress.setDesc("Sync the settings");
        }

        { // sync to server ...
            // The network sync runs off the calling thread, and its result, possibly null, is
            // posted back through slotMessage.
            new Thread() {
                @Override
                public void run() {
                    MOClient result = MOClient.sync(activity);
                    HashMap<String, Object> args = new HashMap<>();

                    args.put("arg.return", result);
                    args.put("arg.activity", activity);

                    platform.slotMessage(SLOT_SYNC, args);
                }
            }.start();
        }
    }

    /**
     * A null client counts as failure; otherwise success depends on platform.init, and only when
     * the ad has also returned is init reported here.
     */
    private void syncReturn(Map<String, Object> args) {
        MOPlatform platform = MOPlatform.instance();
        MOProgress progress = this.progress;

        boolean rs = true;
        MOClient client = (MOClient) args.get("arg.return");

        // The client is stored on the platform even when it is null.
        platform.aasClient = client;

        { // check
            if (null == client) rs = false;
        }

        // sync returned
        this.syncReturned = true;

        { // platform init
            if (rs) {
                // If platform.init fails, the description is left as platform.init set it, and
                // complete() passes that text to initFailure.
                rs = platform.init(client, progress);

                if (rs) { // finish sync
                    progress.setDesc("Sync complete.");
                    progress.incrementProgress(1);
                }
            }else{
                // With a null client the progress still advances, so a form that is showing sees
                // the step finish, and "Sync failed!" becomes the failure message.
                progress.setDesc("Sync failed!");
                progress.incrementProgress(1);
            }
        }

        // success
        this.syncSuccess = rs;

        // check adreturned ...
        if (this.adReturned) {
            // While the form is visible, completing the progress leaves the report of init to the
            // form's callbacks instead of reporting it here.
            if (this.adVisiable) progress.complete();
            else                 this.complete();
        }
    }

    // -------------------------------------------------------------------------
    // MOTransfer.AdListener ...
    // -------------------------------------------------------------------------
    @Override
    public void adInfo(Activity usedActivity, MOAdInfo info) {
        // Stores the ad and decides whether to show the progress form or to report init now that
        // both results are in.
        boolean rs = true;

        { // initialize members
            // adVisiable is reset here and set again only when a form is about to be shown.
            this.adInfo = info;
            this.adReturned = true;
            this.adVisiable = false;
        }

        // open ad ...
        MOActivity.hideLoading();

        // A null ad skips both the form and the redirect, but init is still reported if the sync
        // has returned.
        if (null == info) rs = false;

        if (rs) { // open sc
            int duration = info.getDuration();

            // has info ...
            if (duration > 0) {
                // Marks the form as showing, so syncReturn completes the progress instead of
                // reporting init; the form's callbacks report it later.
                this.adVisiable = true;

                MOActivity.start(usedActivity, CASE_PROGRESS);

                // no redirect, we will redirect at next activity
                return;
            }

            // no info, redrect if needed ...
            if (info.isRedirect()) {
                // An ad with no positive duration is never shown, but its link still opens when it
                // asks for a redirect.
                this.redirect(info);
            }
        }

        // check syncReturned ...
        if (this.syncReturned) {
            // If the sync is still running, syncReturn reports init when it arrives, because
            // adReturned is now true.
            this.complete();
        }
    }

    // -------------------------------------------------------------------------
    // local methods ...
    // -------------------------------------------------------------------------
    private void complete() {
        // Reports init from syncSuccess, using the current progress description as the failure
        // message.
        MOPlatform platform = MOPlatform.instance();
        MOProgress progress = this.progress;

        { // call init success / failure
            if (this.syncSuccess) {
                platform.initSuccess();
            }else{
                platform.initFailure(progress.getDesc());
            }
        }
    }

    /**
     * Opens the ad's link in the stored main activity and skips a null or empty link.
     */
    private void redirect(MOAdInfo info) {
        Activity activity = this.activity;

        if (null == activity) {
            MOLog.info("redirect - invalid activity.");
            return;
        }

        String url = info.getLink();

        if (null != url && !url.isEmpty()) MOUtil.openURL(activity, url);
    }

    public void checkUpgrade() {
    }
}
