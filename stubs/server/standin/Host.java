/*
 * The Android host's part under Robolectric, for the start command and the tests: starts the
 * stand-in servers, gives the package one signing certificate, creates the launcher activity,
 * registers the stand-in store, starts each activity the app starts, returns the result intent of
 * each one started for result (the store's purchase result for its purchase), destroys each one
 * that finishes, idles the main looper, and tells what the screens show and what the SDK logged.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.ui.MOActivity;
import com.cyvera.yxgj1.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

public class Host {
    public final StandInServer server;
    public final Application app;
    /** The store, bound by the app's in-app billing. */
    public final StandInStore store;
    /** The store's last purchase intent; while purchases are held, the buyer has not answered it. */
    public Intent purchase;
    public boolean holdPurchases;
    /** The intents started for result, each returned as its own result with resultCode. */
    public final List<Intent> returned = new ArrayList<>();
    public int resultCode = Activity.RESULT_OK;
    public final List<Activity> activities = new ArrayList<>();
    /** The controllers of the activities built, to destroy those that finish. */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    /** The intents started without a component, such as a link opened in a browser. */
    public final List<Intent> opened = new ArrayList<>();
    private int mLogged;
    private final Set<Object> mSenders = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Where the log of the current process starts. */
    private int mStarted;

    private Host(StandInServer aServer) throws Exception {
        server = aServer;
        app = RuntimeEnvironment.getApplication();
        PackageInfo aInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        aInfo.signatures = new Signature[]{new Signature(certificate())};
        store = new StandInStore(app, StandInServer.file("products.json").toString());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    /** Starts the servers with fresh state and the app's launcher activity. */
    public static Host start() throws Exception {
        Host aHost = new Host(StandInServer.start());
        aHost.launch();
        return aHost;
    }

    /** Creates the launcher activity, as a tap on the app's icon does. */
    public MainActivity launch() {
        MainActivity aMain = build(Robolectric.buildActivity(MainActivity.class));
        activities.add(aMain);
        return aMain;
    }

    /** A new process in the same app storage: a fresh platform, Application.onCreate, the launcher. */
    public MainActivity restart() throws Exception {
        // A real new process starts with all static state fresh; here only the platform instance
        // and the MOActivity fields reset in fresh() are renewed, so any other static state of the
        // app carries over.
        MOPlatform.instance().destroy();
        fresh();
        activities.clear();
        mControllers.clear();
        mStarted = ShadowLog.getLogsForTag("MOSDK").size();
        app.onCreate();
        return launch();
    }

    /** Drops the servers' state and the SDK's static state, as between two tests. */
    public static void reset() throws Exception {
        StandInServer.start().reset();
        MOPlatform.instance().destroy();
        fresh();
    }

    private static void fresh() throws Exception {
        Constructor<MOPlatform> aCtor = MOPlatform.class.getDeclaredConstructor();
        aCtor.setAccessible(true);
        set(MOPlatform.class, "gInstance", aCtor.newInstance());
        ((Vector<?>) get(MOActivity.class, "gListeners")).clear();
        set(MOActivity.class, "gActivity", null);
        set(MOActivity.class, "gDialog", null);
    }

    /** One turn of the host: started activities, results, then the main looper. */
    public void pump() throws Exception {
        List<Intent> aForResult = new ArrayList<>();
        for (Activity aActivity : new ArrayList<>(activities)) {
            ShadowActivity aShadow = shadowOf(aActivity);
            ShadowActivity.IntentForResult aStarted;
            while ((aStarted = aShadow.getNextStartedActivityForResult()) != null) {
                if (aStarted.requestCode < 0 || StandInStore.ACTION_PURCHASE.equals(aStarted.intent.getAction())) continue;
                aForResult.add(aStarted.intent);
                note("host: returns " + aStarted.intent.getAction() + " to " + top().getClass().getSimpleName());
                returned.add(aStarted.intent);
                // Unlike Android, which returns only what the started activity sets before it
                // finishes, here the started intent itself comes back as the result data (none
                // unless resultCode is RESULT_OK), and that activity is never created.
                shadowOf(top()).receiveResult(aStarted.intent, resultCode,
                    resultCode == Activity.RESULT_OK ? aStarted.intent : null);
            }
            ShadowActivity.IntentSenderRequest aSender = aShadow.getLastIntentSenderRequest();
            if (aSender != null && mSenders.add(aSender)) {
                Intent aBuy = shadowOf(((RoboIntentSender) aSender.intentSender).getPendingIntent()).getSavedIntent();
                aForResult.add(aBuy);
                purchase = aBuy;
                // Google Play shows its own purchase screen and waits for the buyer; here the
                // store's result comes back in the same pump unless purchases are held.
                if (holdPurchases) continue;
                Intent aResult = store.purchaseResult(aBuy);
                note("host: returns the store's purchase result to " + aActivity.getClass().getSimpleName());
                aShadow.callOnActivityResult(aSender.requestCode, StandInStore.resultCode(aResult), aResult);
            }
        }
        Intent aIntent;
        while ((aIntent = shadowOf(app).getNextStartedActivity()) != null) {
            if (aForResult.remove(aIntent)) continue;
            ComponentName aName = aIntent.getComponent();
            if (aName != null && aName.getClassName().equals(MOActivity.class.getName())) {
                activities.add(build(Robolectric.buildActivity(MOActivity.class, aIntent)));
            } else {
                opened.add(aIntent);
                note("host: opens " + aIntent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        activities.removeIf(aActivity -> aActivity.isFinishing() || aActivity.isDestroyed());
        for (ActivityController<? extends Activity> aController : new ArrayList<>(mControllers)) {
            if (aController.get().isFinishing()) {
                mControllers.remove(aController);
                aController.pause().stop().destroy();
            }
        }
    }

    private <T extends Activity> T build(ActivityController<T> aController) {
        mControllers.add(aController);
        return aController.setup().get();
    }

    /** Pumps until the condition holds or the time is up; says whether it holds. */
    public boolean runUntil(BooleanSupplier aCondition, long aMillis) throws Exception {
        long aEnd = System.currentTimeMillis() + aMillis;
        while (true) {
            pump();
            if (aCondition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > aEnd) return false;
            Thread.sleep(20);
        }
    }

    /** Pumps until the SDK has logged the given text. */
    public boolean waitLog(String aText) throws Exception {
        return runUntil(() -> logged(aText), 10000);
    }

    /** Whether the SDK has logged the given text since the process started. */
    public boolean logged(String aText) {
        List<ShadowLog.LogItem> aItems = ShadowLog.getLogsForTag("MOSDK");
        for (int aIndex = mStarted; aIndex < aItems.size(); aIndex++) {
            if (aItems.get(aIndex).msg.contains(aText)) return true;
        }
        return false;
    }

    /** The SDK's log lines since the last call. */
    public List<String> newLog() {
        List<ShadowLog.LogItem> aItems = ShadowLog.getLogsForTag("MOSDK");
        List<String> aLines = new ArrayList<>();
        for (int aIndex = mLogged; aIndex < aItems.size(); aIndex++) aLines.add(aItems.get(aIndex).msg);
        mLogged = aItems.size();
        return aLines;
    }

    public Activity top() {
        return activities.get(activities.size() - 1);
    }

    /** The dialog on top: a form, or the loading dialog. */
    public Dialog dialog() {
        List<Dialog> aShown = ShadowDialog.getShownDialogs();
        for (int aIndex = aShown.size() - 1; aIndex >= 0; aIndex--) {
            if (aShown.get(aIndex).isShowing()) return aShown.get(aIndex);
        }
        return null;
    }

    /** The view of the top dialog with that resource name. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String aName) {
        Dialog aDialog = dialog();
        int aId = app.getResources().getIdentifier(aName, "id", app.getPackageName());
        return aDialog == null || aId == 0 ? null : (T) aDialog.findViewById(aId);
    }

    /** Taps a view of the top dialog and pumps. */
    public void click(String aName) throws Exception {
        view(aName).performClick();
        pump();
    }

    /** What the top dialog shows: its class, then each visible text with its view's name. */
    public String screen() {
        Dialog aDialog = dialog();
        if (aDialog == null) return "(no form)";
        StringBuilder aSb = new StringBuilder(aDialog.getClass().getSimpleName());
        describe(aDialog.getWindow().getDecorView(), aSb);
        return aSb.toString();
    }

    private void describe(View aView, StringBuilder aSb) {
        if (aView.getVisibility() != View.VISIBLE) return;
        if (aView instanceof TextView) {
            String aName = aView.getId() > 0 ? app.getResources().getResourceEntryName(aView.getId()) : "";
            aSb.append("\n  ").append(aView.getClass().getSimpleName()).append(' ').append(aName)
                .append(": ").append(((TextView) aView).getText());
        } else if (aView instanceof ViewGroup) {
            ViewGroup aGroup = (ViewGroup) aView;
            for (int aIndex = 0; aIndex < aGroup.getChildCount(); aIndex++) describe(aGroup.getChildAt(aIndex), aSb);
        }
    }

    private static void note(String aText) {
        android.util.Log.d("MOSDK", aText);
    }

    private static byte[] certificate() throws Exception {
        KeyStore aStore = KeyStore.getInstance("JKS");
        char[] aPass = System.getProperty("stubs.storepass", "changeit").toCharArray();
        try (InputStream aIn = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            aStore.load(aIn, aPass);
        }
        return aStore.getCertificate("stubs").getEncoded();
    }

    static Object get(Class<?> aClass, String aName) throws Exception {
        Field aField = aClass.getDeclaredField(aName);
        aField.setAccessible(true);
        return aField.get(null);
    }

    static void set(Class<?> aClass, String aName, Object aValue) throws Exception {
        Field aField = aClass.getDeclaredField(aName);
        aField.setAccessible(true);
        aField.set(null, aValue);
    }
}
