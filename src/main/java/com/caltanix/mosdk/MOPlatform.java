/*
 * Holds the SDK's single process-wide platform object, which links the host application with
 * plugins, authentication, billing and share providers, and event listeners. init(Application)
 * finds the main activity and stores the application, and the package-private init(MOClient,
 * MOProgress) then applies the server-supplied locale and loads and initializes plugins while
 * reporting progress. Most user-facing calls, such as login, purchase and user lookup, build an
 * MOEvent and hand it to trigger, which offers it to the registered listeners in order until one
 * reports it handled. Named slots queue argument maps through an Android Handler so each slot
 * listener is called later on that handler's thread. Lifecycle and activity callbacks are
 * forwarded to the plugin map.
 */
package com.caltanix.mosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.caltanix.mosdk.sc.MOClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * MOSDK 平台助手
 *
 */
public class MOPlatform implements MOConstants {
    /**
     * Created eagerly when the class is initialized, so instance() never returns null and every
     * caller shares the same maps and listeners.
     */
    private static MOPlatform gInstance = new MOPlatform();

    /**
     * Only read by getValue; while it is null, getValue returns null for every name.
     */
    MOClient aasClient;

    private String[] mLocales = new String[]{
        "en", "zh-Hans", "zh-Hant", "ko-KR",
    };
    /**
     * Holds the normalized tag last applied by setLocale. Starting empty means the first setLocale
     * after init always applies, because no normalized tag equals "".
     */
    private String mLocale = "";

    /**
     * Set only when init(Application) passes every check, so it stays null after a failed init.
     */
    private Application app;
    private Vector<MOEventListener> mEventListeners = new Vector<>();
    /**
     * A Handler built without a Looper binds to the Looper of the thread constructing it, which
     * here is the thread that first initializes this class; slot listeners run on that thread.
     */
    private SlotHandler mSlotHandler = new SlotHandler();
    /**
     * mSlots and mSlots_ index the same Slot objects, by id and by numeric index. Register and
     * unregister update both so a queued message index always resolves to the slot that had it.
     */
    private HashMap<String, Slot> mSlots = new HashMap<>();
    private HashMap<Integer, Slot> mSlots_ = new HashMap<>();
    /**
     * Next index for a newly registered slot id. It only grows, so an id that is unregistered and
     * registered again gets a fresh index and earlier queued messages are not delivered to it.
     */
    private int mSlotIndex = 1000;
    /**
     * Plugins keyed by their pluginId. HashMap iteration order is unspecified, so the order in
     * which plugins receive lifecycle calls is not their load order.
     */
    private HashMap<String, MOPlugin> mPlugins = new HashMap<>();
    private HashMap<String, MOAuth> mAuths = new HashMap<>();
    private HashMap<MOShareType, MOShare> mShares = new HashMap<>();
    private HashMap<MOBillingType, MOBilling> mBillings = new HashMap<>();
    private MOInitListener mInitListener;
    private MOLoginListener mLoginListener;
    private MOLogoutListener mLogoutListener;
    private MOTradeListener mTradeListener;
    private MOShareListener mShareListener;
    private MOBilling mBilling;
    /**
     * Class name of the launcher activity, filled by init(Application); empty until then.
     */
    private String activityName = "";
    private MOPlatformALC alCallbacks = new MOPlatformALC();
    private HashMap<String, String> playerInfo = new HashMap<>();
    private MOTransfer transfer = new MOTransfer();

    @SuppressLint("UseSparseArrays")
    private MOPlatform() {
    }

    /**
     * Returns the shared instance; the constructor is private, so this is the only way to obtain
     * the platform.
     */
    public static MOPlatform instance() {
        return gInstance;
    }

    /**
     * 获取版本信息。
     *
     * @return 版本信息。
     */
    public String getVersion() {
        return "1.0.20018";
    }

    /**
     * 返回是否已安装MO应用。
     *
     * @param aContext
     */
    public boolean isMOInstalled(Context aContext) {
        // Reports true only when the package manager resolves the named application; a null
        // context gives false without a lookup.
        boolean aResult = false;
        if (aContext != null) {
            try {
                aContext.getPackageManager().getApplicationInfo("com.caltanix.mo", 8192);
                // Reached only if getApplicationInfo did not throw, that is, the package exists.
                aResult = true;
            } catch (PackageManager.NameNotFoundException ex) {
            }
        }
        return aResult;
    }

    /**
     * 设置本地化。
     *
     * @param aValue
     */
    public void setLocale(String aValue) {
        // Null or empty input changes nothing and keeps the current locale.
        if (aValue == null || aValue.isEmpty()) {
            return;
        }

        Locale aLocale = null;
        // Maps the input to one of four normalized tags. For example "zh-TW" becomes "zh-Hant"
        // with traditional Chinese, "zh-CN" becomes "zh-Hans", and an unlisted tag such as "fr"
        // falls back to "en".
        switch (aValue) {
            case "en":
                aValue = "en";
                aLocale = Locale.ENGLISH;
                break;
            case "zh-Hans":
                aValue = "zh-Hans";
                aLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-CN":
                aValue = "zh-Hans";
                aLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-Hant":
                aValue = "zh-Hant";
                aLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh-TW":
            case "zh-HK":
            case "zh-MO":
            case "zh-SG":
                aValue = "zh-Hant";
                aLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case "ko-KR":
                aValue = "ko-KR";
                aLocale = Locale.KOREA;
                break;
            default:
                // 未知的本地化按英文处理
                aValue = "en";
                aLocale = Locale.ENGLISH;
                break;
        }

        if (aLocale == null) {
            MOLog.info("MOPlatform.setLocale: invalid - " + aValue);
            return;
        }

        // Before init(Application) has stored the app the call returns without recording the tag,
        // so the same value can be applied again after init.
        Application aApp = app;
        if (aApp == null) {
            return;
        }

        // The comparison uses the normalized tag, so after "zh-Hans" is applied, a later "zh-CN"
        // is a no-op.
        String aName = mLocale;
        if (aName.equals(aValue)) {
            return;
        }

        Locale aDef = Locale.getDefault();
        String aOld = aDef.getLanguage() + "-" + aDef.getCountry();
        MOLog.info("MOPlatform.setLocale: " + aOld + " > " + aValue);
        // Both the JVM default locale and the application's resource configuration are updated, so
        // string lookups and locale-sensitive formatting use the new language.
        Locale.setDefault(aLocale);
        mLocale = aValue;

        Resources aRes = aApp.getResources();
        Configuration aConfig = aRes.getConfiguration();
        DisplayMetrics aMetrics = aRes.getDisplayMetrics();
        aConfig.locale = aLocale;
        aRes.updateConfiguration(aConfig, aMetrics);
    }

    /**
     * 获取本地化。
     *
     * @return 本地化。
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * 获取语言本地化列表。
     *
     * @return 语言本地化列表。
     */
    public String[] getLocales() {
        return mLocales;
    }

    /**
     * 获取应用。
     *
     * @return 应用。
     */
    public Application getApplication() {
        return app;
    }

    /**
     * 初始化平台。
     *
     * @param app 应用。
     */
    public void init(Application app) {
        // Each failed check reports through initFailure to the init listener, so that listener
        // must be set before this call to see the error.
        MOLog.info("MOPlatform.init");

        if (app == null) {
            initFailure("Invalid application");
            return;
        }

        Context context = app.getApplicationContext();
        if (context == null) {
            initFailure("Invalid application context");
            return;
        }

        PackageManager pm = app.getPackageManager();
        // The launch intent is the one the package manager would use to start the app from a
        // launcher; its component class is taken as the main activity.
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            initFailure("Failed to get the launch intent");
            return;
        }

        ComponentName cn = intent.getComponent();
        if (cn == null) {
            initFailure("Failed to get the intent component name");
            return;
        }

        String an = cn.getClassName();
        if (an == null || an.isEmpty()) {
            initFailure("Invalid main activity name");
            return;
        }

        this.activityName = an;
        MOLog.info("Main activity: " + an);
        // The app is stored before transfer and lifecycle callbacks are initialized, because both
        // receive this platform and may read it.
        this.app = app;
        this.transfer.init(this);
        this.alCallbacks.init(this);
    }

    /**
     * 销毁平台。
     */
    public void destroy() {
        // Tears down in reverse order of init. The stored application and activity name are kept.
        alCallbacks.destroy(this);
        transfer.destroy(this);
    }

    /**
     * 添加平台事件监听者。
     *
     * @param aListener 平台事件监听者。
     */
    public void addListener(MOEventListener aListener) {
        // Null listeners are ignored. Duplicates are not checked, so adding the same listener
        // twice makes it receive each event twice.
        if (aListener == null) {
            return;
        }

        Vector<MOEventListener> aListeners = mEventListeners;
        aListeners.addElement(aListener);
    }

    /**
     * 移除平台事件监听者。
     *
     * @param aListener 平台事件监听者。
     */
    public void removeListener(MOEventListener aListener) {
        if (aListener == null) {
            return;
        }

        Vector<MOEventListener> aListeners = mEventListeners;
        // Removes only the first occurrence of the listener.
        aListeners.removeElement(aListener);
    }

    /**
     * 触发平台事件。
     *
     * @param aEvent 平台事件。
     */
    public void trigger(MOEvent aEvent) {
        if (aEvent == null) {
            return;
        }

        // A copy, so a listener may add or remove listeners during dispatch; those changes count
        // from the next event on.
        Vector<MOEventListener> aListeners = new Vector<>(mEventListeners);
        int aCount = aListeners.size();
        // A listener returning true consumes the event and the remaining listeners are skipped, so
        // registration order decides priority.
        for (int aIndex = 0; aIndex < aCount; ++aIndex) {
            MOEventListener aListener = aListeners.elementAt(aIndex);
            if (aListener.eventTriggered(aEvent)) {
                break;
            }
        }
    }

    /**
     * 注册槽处理者。
     *
     * @param aId       槽标识。
     * @param aListener 槽处理者。
     * @return 是否注册成功。
     */
    public boolean slotRegister(String aId, MOSlotListener aListener) {
        // Rejects a null or empty id and a null listener with false.
        if (aId == null || aId.isEmpty() || aListener == null) {
            return false;
        }

        HashMap<String, Slot> aSlots = mSlots;
        // Re-registering an existing id only swaps the listener and keeps its index, so messages
        // already queued for that id reach the new listener.
        if (aSlots.containsKey(aId)) {
            Slot aSlot = aSlots.get(aId);
            aSlot.mListener = aListener;
            return true;
        }

        int aIndex = mSlotIndex;
        mSlotIndex = aIndex + 1;
        Slot aSlot = new Slot();
        aSlot.mIndex = aIndex;
        aSlot.mId = aId;
        aSlot.mListener = aListener;
        aSlots.put(aId, aSlot);
        mSlots_.put(aIndex, aSlot);
        return true;
    }

    /**
     * 取消槽处理者。
     *
     * @param aId 槽标识。
     */
    public void slotUnregister(String aId) {
        if (aId == null || aId.isEmpty()) {
            return;
        }

        HashMap<String, Slot> aSlots = mSlots;
        // After removal, queued messages carrying this slot's index find nothing in mSlots_ and
        // are dropped by the handler.
        Slot aSlot = aSlots.get(aId);
        if (aSlot != null) {
            HashMap<Integer, Slot> aSlots_ = mSlots_;
            aSlots.remove(aSlot.mId);
            aSlots_.remove(aSlot.mIndex);
        }
    }

    /**
     * 信号槽消息。
     *
     * @param aId   槽标识。
     * @param aArgs 参数。
     * @return 槽消息是否成功。
     */
    public boolean slotMessage(String aId, Map<String, Object> aArgs) {
        // Returns true once the message is queued, not when the listener has run; aArgs is passed
        // by reference, so changes the caller makes before delivery are visible to the listener.
        if (aId == null || aId.isEmpty()) {
            return false;
        }

        HashMap<String, Slot> aSlots = mSlots;
        Slot aSlot = aSlots.get(aId);
        if (aSlot == null) {
            MOLog.info("MOPlatform.slotSend: invalid slot id - " + aId);
            return false;
        }

        // The slot's numeric index travels in what, so the handler can find the slot even though
        // the id string is not in the message.
        Message aMsg = Message.obtain(mSlotHandler);
        aMsg.what = aSlot.mIndex;
        aMsg.obj = aArgs;
        aMsg.sendToTarget();
        return true;
    }

    /**
     * 槽是否存在。
     *
     * @param aId 槽标识。
     * @return 槽是否存在。
     */
    public boolean sloExists(String aId) {
        if (aId == null || aId.isEmpty()) {
            return false;
        }

        HashMap<String, Slot> aSlots = mSlots;
        return aSlots.containsKey(aId);
    }

    /**
     * 获取名值对。
     *
     * @param name 名称。
     * @return 值。
     */
    public String getValue(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        MOClient client = aasClient;
        if (client == null) {
            return null;
        }

        // This name is answered from client.getApp() as a decimal string instead of a client value
        // lookup.
        if (name.equals("mosdk_app_name")) {
            long aValue = client.getApp();
            return Long.toString(aValue);
        }

        return client.getValue(name);
    }

    /**
     * 添加插件。
     *
     * @param aPlugin 插件。
     * @return 是否添加成功。
     */
    public boolean addPlugin(MOPlugin aPlugin) {
        // Unlike addAuth, a plugin whose id is already present is rejected and the existing one is
        // kept.
        if (aPlugin == null) {
            return false;
        }

        HashMap<String, MOPlugin> aPlugins = mPlugins;
        String aId = aPlugin.pluginId();
        if (aPlugins.containsKey(aId)) {
            MOLog.info("MOPlatform.addPlugin: plugin exists - " + aId);
            return false;
        }

        aPlugins.put(aId, aPlugin);
        return true;
    }

    /**
     * 移除插件。
     *
     * @param aPlugin 插件。
     */
    public void removePlugin(MOPlugin aPlugin) {
        if (aPlugin != null) {
            removePlugin(aPlugin.pluginId());
        }
    }

    /**
     * 移除插件。
     *
     * @param aId 插件标识。
     */
    public void removePlugin(String aId) {
        if (aId == null || aId.isEmpty()) {
            return;
        }

        HashMap<String, MOPlugin> aPlugins = mPlugins;
        aPlugins.remove(aId);
    }

    /**
     * 获取插件。
     *
     * @param aId 插件标识。
     * @return 插件。
     */
    public MOPlugin getPlugin(String aId) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        return aPlugins.get(aId);
    }

    /**
     * 是否存在插件。
     *
     * @param aId 插件标识。
     * @return 是否存在插件。
     */
    public boolean hasPlugin(String aId) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        return aPlugins.containsKey(aId);
    }

    /**
     * 获取插件数目。
     *
     * @return 插件数目。
     */
    public int getPluginsCount() {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        return aPlugins.size();
    }

    /**
     * 获取插件标识列表。
     *
     * @return 插件标识列表。
     */
    public String[] getPluginIds() {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        String[] aResult = new String[aPlugins.size()];
        // The array is sized to the map, so toArray fills it in place; order follows HashMap
        // iteration.
        return aPlugins.keySet().toArray(aResult);
    }

    /**
     * 添加认证。
     *
     * @param aAuth 认证。
     * @return 是否添加成功。
     */
    public boolean addAuth(MOAuth aAuth) {
        // An auth with an id already in the map silently replaces the earlier one.
        if (aAuth == null) {
            return false;
        }

        HashMap<String, MOAuth> aAuths = mAuths;
        aAuths.put(aAuth.authId(), aAuth);
        return true;
    }

    /**
     * 移除认证。
     *
     * @param aAuth 认证。
     */
    public void removeAuth(MOAuth aAuth) {
        if (aAuth != null) {
            removeAuth(aAuth.authId());
        }
    }

    /**
     * 移除认证。
     *
     * @param aId 认证标识。
     */
    public void removeAuth(String aId) {
        if (aId == null || aId.isEmpty()) {
            return;
        }

        HashMap<String, MOAuth> aAuths = mAuths;
        aAuths.remove(aId);
    }

    /**
     * 获取认证。
     *
     * @param aId 认证标识。
     * @return 认证。
     */
    public MOAuth getAuth(String aId) {
        if (aId == null || aId.isEmpty()) {
            return null;
        }

        HashMap<String, MOAuth> aAuths = mAuths;
        return aAuths.get(aId);
    }

    /**
     * 是否存在认证。
     *
     * @param aId 认证标识。
     * @return 是否存在认证。
     */
    public boolean hasAuth(String aId) {
        if (aId == null || aId.isEmpty()) {
            return false;
        }

        HashMap<String, MOAuth> aAuths = mAuths;
        return aAuths.containsKey(aId);
    }

    /**
     * 获取认证数目。
     *
     * @return 认证数目。
     */
    public int getAuthsCount() {
        HashMap<String, MOAuth> aAuths = mAuths;
        return aAuths.size();
    }

    /**
     * 获取认证标识列表。
     *
     * @return 认证标识列表。
     */
    public String[] getAuthIds() {
        HashMap<String, MOAuth> aAuths = mAuths;
        String[] aResult = new String[aAuths.size()];
        return aAuths.keySet().toArray(aResult);
    }

    /**
     * 设置交易对象。
     *
     * @param aBilling 交易对象。
     */
    public void setBilling(MOBilling aBilling) {
        // The single billing object used by canProcessPayments and isProcessPayments; it is
        // separate from the per-type map filled by setBillings.
        this.mBilling = aBilling;
    }

    /**
     * 获取交易对象。
     *
     * @return 交易对象。
     */
    public MOBilling getBilling() {
        return this.mBilling;
    }

    /**
     * 交易对象是否设置。
     *
     * @return 交易对象是否设置。
     */
    public boolean isBillingSet() {
        return this.mBilling != null;
    }

    /**
     * 添加交易对象。
     *
     * @param type     交易类型。
     * @param aBilling 交易对象。
     */
    public void setBillings(MOBillingType type, MOBilling aBilling) {
        // Overwrites any billing already set for the type, and a null value is stored as well.
        HashMap<MOBillingType, MOBilling> aBillings = mBillings;
        aBillings.put(type, aBilling);
    }

    /**
     * 获取交易对象。
     *
     * @param type 交易类型。
     * @return 交易对象。
     */
    public MOBilling getBilling(MOBillingType type) {
        HashMap<MOBillingType, MOBilling> aBillings = mBillings;
        // Returns null for an unregistered type, and also for a type registered with null.
        if (aBillings.containsKey(type)) {
            return aBillings.get(type);
        }
        return null;
    }

    /**
     * 获取所有的交易。
     *
     * @return HashMap
     */
    public HashMap<MOBillingType, MOBilling> getBillings() {
        // Returns the live map, so changes by the caller affect later lookups.
        return this.mBillings;
    }

    /**
     * 在销毁时调用。
     *
     * @param aContext 上下文。
     */
    public void onDestroy(Context aContext) {
        // Every plugin receives the destroy call; unlike active and inactive there is no early
        // stop.
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        Iterator<String> aIter = aSet.iterator();
        while (aIter.hasNext()) {
            MOPlugin aPlugin = aPlugins.get(aIter.next());
            aPlugin.pluginOnDestroy(aContext);
        }
    }

    /**
     * 在应用激活的时候调用。
     *
     * @param aContext 上下文。
     */
    public void active(Context aContext) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        Iterator<String> aIter = aSet.iterator();
        // Stops at the first plugin returning true, so later plugins in iteration order are not
        // told the app became active.
        while (aIter.hasNext()) {
            MOPlugin aPlugin = aPlugins.get(aIter.next());
            if (aPlugin.pluginActived(aContext)) {
                break;
            }
        }
    }

    /**
     * 在应用非激活的时候调用。
     *
     * @param aContext 上下文。
     */
    public void inactive(Context aContext) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        Iterator<String> aIter = aSet.iterator();
        // Same early stop as active: a plugin returning true hides the event from the rest.
        while (aIter.hasNext()) {
            MOPlugin aPlugin = aPlugins.get(aIter.next());
            if (aPlugin.pluginInactived(aContext)) {
                break;
            }
        }
    }

    /**
     * 将Activity结果分发给插件，直到有插件处理为止。
     */
    public boolean onActivityResult(
        Activity aActivity, int aRequestCode, int aResultCode, Intent aData
    ) {
        // Returns true as soon as one plugin claims the result, false if none does or no plugins
        // are loaded.
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<Map.Entry<String, MOPlugin>> aEntries = aPlugins.entrySet();
        for (Map.Entry<String, MOPlugin> aEntry : aEntries) {
            MOPlugin aPlugin = aEntry.getValue();
            if (aPlugin.pluginActivityResult(aActivity, aRequestCode, aResultCode, aData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将新的Intent分发给插件，直到有插件处理为止。
     *
     * @param aActivity 应用的原始窗口。
     * @param aIntent   新的Intent。
     */
    public boolean onNewIntent(Activity aActivity, Intent aIntent) {
        // Same claim rule as onActivityResult, applied to a new intent.
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<Map.Entry<String, MOPlugin>> aEntries = aPlugins.entrySet();
        for (Map.Entry<String, MOPlugin> aEntry : aEntries) {
            MOPlugin aPlugin = aEntry.getValue();
            if (aPlugin.pluginNewIntent(aActivity, aIntent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置初始化监听者。
     *
     * @param aListener 初始化监听者。
     */
    public void setInitListener(MOInitListener aListener) {
        this.mInitListener = aListener;
    }

    /**
     * 获取初始化监听者。
     *
     * @return 初始化监听者。
     */
    public MOInitListener getInitListener() {
        return this.mInitListener;
    }

    /**
     * 设置登录监听者。
     *
     * @param aListener 登录监听者。
     */
    public void setLoginListener(MOLoginListener aListener) {
        this.mLoginListener = aListener;
    }

    /**
     * 获取登录监听者。
     *
     * @return 登录监听者。
     */
    public MOLoginListener getLoginListener() {
        return this.mLoginListener;
    }

    /**
     * 设置登出监听者。
     *
     * @param aListener 登出监听者。
     */
    public void setLogoutListener(MOLogoutListener aListener) {
        this.mLogoutListener = aListener;
    }

    /**
     * 获取登出监听者。
     *
     * @return 登出监听者。
     */
    public MOLogoutListener getLogoutListener() {
        return this.mLogoutListener;
    }

    /**
     * 设置交易监听者。
     *
     * @param aListener 交易监听者。
     */
    public void setTradeListener(MOTradeListener aListener) {
        this.mTradeListener = aListener;
    }

    /**
     * 获取交易监听者。
     *
     * @return 交易监听者。
     */
    public MOTradeListener getTradeListener() {
        return this.mTradeListener;
    }

    /**
     * 设置分享监听者。
     *
     * @param aListener 分享监听者。
     */
    public void setShareListener(MOShareListener aListener) {
        this.mShareListener = aListener;
    }

    /**
     * 获取分享监听者。
     *
     * @return 分享监听者。
     */
    public MOShareListener getShareListener() {
        return this.mShareListener;
    }

    /*
     * 用户登录
     */
    public void login(Context aContext) {
        // Without a login listener the request is only logged; with one, a null context is
        // reported as a failure instead of being sent to plugins.
        MOLoginListener aListener = mLoginListener;
        if (aListener == null) {
            MOLog.info("MOPlatform.login: invalid listener");
        } else if (aContext == null) {
            MOLog.info("MOPlatform.login: invalid context");
            MOError aError = new MOError(100103, "Invalid context");
            aListener.loginFailure(aError);
        } else {
            // The actual login is left to whichever event listener handles this event.
            MOEvent aEvent = new MOEvent(this, "event.platform.login");
            aEvent.put("arg.context", aContext);
            trigger(aEvent);
        }
    }

    /*
     * 用户登出
     */
    public void logout(Context aContext) {
        // The checks mirror login, and a null context is reported through the login listener's
        // loginFailure.
        MOLoginListener aListener = mLoginListener;
        if (aListener == null) {
            MOLog.info("MOPlatform.logout: invalid listener");
        } else if (aContext == null) {
            MOLog.info("MOPlatform.logout: invalid context");
            MOError aError = new MOError(100103, "Invalid context");
            aListener.loginFailure(aError);
        } else {
            MOEvent aEvent = new MOEvent(this, "event.platform.logout");
            aEvent.put("arg.context", aContext);
            trigger(aEvent);
        }
    }

    /*
     * 是否登录过了
     */
    public boolean logined() {
        // Each call dispatches a user event, so the answer depends on a listener filling the user
        // at that moment.
        MOUser aUser = getUser();
        return aUser != null;
    }

    /*
     * 显示用户中心标识
     */
    public void showUserCenterLogo(Activity aActivity, MOLogoPlace aPlace) {
        MOEvent aEvent = new MOEvent(this, "event.platform.uc.logo");
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.place", aPlace);
        trigger(aEvent);
    }

    /*
     * 显示用户中心
     */
    public void showUserCenter(Activity aActivity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.uc");
        aEvent.put("arg.activity", aActivity);
        // The activity is stored under both keys so handlers reading either an activity or a
        // context argument find it.
        aEvent.put("arg.context", aActivity);
        trigger(aEvent);
    }

    /*
     * 返回当前用户或者空
     */
    public MOUser getUser() {
        // Listeners are expected to answer by putting an MOUser under "arg.user" in the same
        // event; any other value or no value yields null.
        MOEvent aEvent = new MOEvent(this, "event.platform.user");
        trigger(aEvent);
        Object aObj = aEvent.get("arg.user");
        if (aObj != null && aObj instanceof MOUser) {
            return (MOUser) aObj;
        }

        return null;
    }

    /*
     * 提交玩家信息（不做任何处理）
     */
    public void submitPlayerInfo(Map<String, String> params) {
    }

    /*
     * 请求产品列表
     */
    public void requestProducts(Activity aActivity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.products");
        aEvent.put("arg.activity", aActivity);
        trigger(aEvent);
    }

    /*
     * 请求支付列表
     */
    public void showPaymentList(Activity aActivity, MOProduct aProduct, Map<String, String> aParams) {
        MOEvent aEvent = new MOEvent(this, "event.platform.paymentlist");
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.product", aProduct);
        aEvent.put("arg.params", aParams);
        trigger(aEvent);
    }

    /**
     * 购买产品。
     *
     * @param aActivity 活动窗口。
     * @param aProduct  产品。
     * @param aParams   参数。
     */
    public void buyProduct(Activity aActivity, MOProduct aProduct, Map<String, String> aParams) {
        // Without a trade listener there is nowhere to report errors, so the request is only
        // logged and dropped.
        MOTradeListener aListener = mTradeListener;
        if (aListener == null) {
            MOLog.info("MOPlatform.buyProduct: invalid trade listener");
            return;
        }

        if (aActivity == null) {
            MOError aError = new MOError(100103, "Activity is null");
            aListener.buyProductFailure(aError);
            return;
        }

        if (aProduct == null) {
            MOError aError = new MOError(300100, "MOProduct is null");
            aListener.buyProductFailure(aError);
            return;
        }

        // Missing or empty parameters become empty strings. For example {"server":"s1","role":""}
        // gives server "s1" and empty role, extra1 and extra2.
        String aServer = "", aRole = "", aExtra1 = "", aExtra2 = "";
        if (aParams != null) {
            String aStr;
            aStr = aParams.get("server");
            if (aStr != null && !aStr.isEmpty()) {
                aServer = aStr;
            }

            aStr = aParams.get("role");
            if (aStr != null && !aStr.isEmpty()) {
                aRole = aStr;
            }

            aStr = aParams.get("extra1");
            if (aStr != null && !aStr.isEmpty()) {
                aExtra1 = aStr;
            }

            aStr = aParams.get("extra2");
            if (aStr != null && !aStr.isEmpty()) {
                aExtra2 = aStr;
            }
        }

        MOEvent aEvent = new MOEvent(this, "event.platform.purcharse");
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.product", aProduct);
        aEvent.put("arg.server", aServer);
        aEvent.put("arg.role", aRole);
        aEvent.put("arg.extra.1", aExtra1);
        aEvent.put("arg.extra.2", aExtra2);
        trigger(aEvent);
    }

    /**
     * 可否进行支付处理。
     *
     * @return 可否进行支付处理。
     */
    public boolean canProcessPayments() {
        // Both payment queries use only the single billing object set by setBilling and return
        // false when it is absent.
        MOBilling aBilling = mBilling;
        if (aBilling == null) {
            MOLog.info("canProcessPayments: invalid billing");
            return false;
        }
        return aBilling.canProcessPayments();
    }

    /**
     * 是否正在进行支付处理。
     *
     * @return 是否正在进行支付处理。
     */
    public boolean isProcessPayments() {
        MOBilling aBilling = mBilling;
        if (aBilling == null) {
            MOLog.info("isProcessPayments: invalid billing");
            return false;
        }
        return aBilling.isProcessPayments();
    }

    /**
     * 获取分享对象。
     *
     * @param type 分享类型。
     * @return 分享对象。
     */
    public MOShare getShare(MOShareType type) {
        HashMap<MOShareType, MOShare> aShares = mShares;
        return aShares.containsKey(type) ? aShares.get(type) : null;
    }

    /**
     * 设置分享对象。
     *
     * @param type   分享类型。
     * @param aShare 分享对象。
     * @return 是否设置成功。
     */
    public boolean setShare(MOShareType type, MOShare aShare) {
        // An existing share for the type is never replaced; the type must be free and the share
        // non-null for this to return true.
        HashMap<MOShareType, MOShare> aShares = mShares;
        if (aShares.containsKey(type)) {
            MOLog.info("MOPlatform.setShare: share exists - " + type);
            return false;
        }

        if (aShare == null) {
            MOLog.info("MOPlatform.setShare: share object is null");
            return false;
        }

        aShares.put(type, aShare);
        return true;
    }

    /**
     * 进行分享。
     *
     * @param activity 上下文。
     * @param type     分享类型。
     * @param info     分享信息。
     */
    public void share(Activity activity, MOShareType type, Bundle info) {
        // A type with no registered share is logged and ignored, so the caller gets no failure
        // signal.
        HashMap<MOShareType, MOShare> aShares = mShares;
        if (aShares.containsKey(type)) {
            MOShare aShare = aShares.get(type);
            aShare.share(activity, info);
        } else {
            MOLog.info("MOPlatform.share: share not exists - " + type);
        }
    }

    /**
     * 获取主Activity的名称。
     *
     * @return 主Activity的名称。
     */
    public String getMainActivityName() {
        return this.activityName;
    }

    /**
     * 获取数据传输工作对象。
     *
     * @return 数据传输工作对象。
     */
    public MOTransfer getTransfer() {
        return this.transfer;
    }

    /**
     * 执行初始化。
     *
     * @param client   应用服务端客户端对象。
     * @param progress 进度。
     * @return 是否初始化成功。
     */
    boolean init(MOClient client, MOProgress progress) {
        boolean aResult = false;
        // Requires init(Application) to have succeeded first, because the stored app is
        // dereferenced here.
        Context context = app.getApplicationContext();
        String aValue;

        // Each stage adds to the progress maximum before advancing, so the total grows as plugins
        // are discovered.
        progress.incrementMax(1);
        progress.setDesc("set locale");
        aValue = client.getValue("mosdk_locale");
        if (aValue != null && !aValue.isEmpty()) {
            MOLog.info("MOPlatform.init: locale - " + aValue);
            setLocale(aValue);
        } else {
            MOLog.info("MOPlatform.init: default locale");
            // With no server value the locale defaults to traditional Chinese.
            setLocale("zh-Hant");
        }
        progress.incrementProgress(1);

        aValue = client.getValue("mosdk_plugins");
        if (aValue != null && !aValue.isEmpty()) {
            // Plugins are initialized only when every plugin in the list loaded, and the result is
            // true only if all of them initialized.
            if (loadPlugins(aValue, progress)) {
                aResult = initPlugins(context, progress);
            }
        } else {
            progress.setDesc("Invalid plugins");
        }

        return aResult;
    }

    /**
     * SDK初始化成功。
     */
    void initSuccess() {
        MOLog.info("MOPlatform.initSuccess");

        MOInitListener listener = this.mInitListener;
        if (listener != null) {
            listener.initSuccess(this);
        }
    }

    /**
     * SDK初始化失败。
     *
     * @param message 错误信息。
     */
    void initFailure(String message) {
        if (message == null) {
            message = "";
        }
        MOLog.info("MOPlatform.initFailure: " + message);

        MOInitListener listener = this.mInitListener;
        if (listener != null) {
            MOError error = new MOError(100102, message);
            listener.initFailure(error);
        }
    }

    /**
     * The default plugin is always loaded first, whatever the list says; if it fails nothing else
     * is loaded.
     */
    private boolean loadPlugins(String ids, MOProgress progress) {
        boolean aResult = false;
        String aDefaultId = "com.caltanix.mosdk.caltanix.Plugin";
        progress.incrementMax(1);
        progress.setDesc("Load plugin: " + aDefaultId);
        if (loadPlugin(aDefaultId)) {
            progress.incrementProgress(1);
        } else {
            progress.setDesc("Invalid plugin: " + aDefaultId);
            return aResult;
        }

        // A list such as "A;com.caltanix.mosdk.caltanix.Plugin;B" adds 3 to the maximum and
        // advances 3 times: A, the skipped default and B.
        String[] array = ids.split(";");
        // The maximum grows by the full list length, so an entry equal to the default id counts
        // its step when it is skipped.
        progress.incrementMax(array.length);
        for (String id : array) {
            if (aDefaultId.equals(id)) {
                progress.incrementProgress(1);
                continue;
            }

            progress.setDesc("Load plugin: " + id);
            // A repeated id fails here, because addPlugin rejects an id already present, and
            // loading stops with false.
            if (loadPlugin(id)) {
                progress.incrementProgress(1);
            } else {
                progress.setDesc("Invalid plugin: " + id);
                return aResult;
            }
        }

        progress.setDesc("");
        return true;
    }

    private boolean loadPlugin(String aId) {
        MOPlugin aPlugin = (MOPlugin) MOUtil.newInstance(aId, MOPlugin.class);
        // A null instance and a duplicate id both count as a load failure.
        return aPlugin == null ? false : addPlugin(aPlugin);
    }

    private boolean initPlugins(Context aContext, MOProgress progress) {
        HashMap<String, MOPlugin> plugins = mPlugins;
        boolean aResult = true;
        Set<String> aSet = plugins.keySet();
        Iterator<String> aIter = aSet.iterator();
        // Adds one step per loaded plugin; the first plugin whose pluginInit returns false ends
        // the loop, and plugins already initialized stay that way.
        progress.incrementMax(plugins.size());
        while (aIter.hasNext()) {
            String id = aIter.next();
            progress.setDesc("Init plugin: " + id);
            MOPlugin aPlugin = plugins.get(id);
            if (aPlugin.pluginInit(aContext)) {
                progress.incrementProgress(1);
            } else {
                progress.setDesc("Init plugin failed: " + id);
                return aResult = false;
            }
        }

        progress.setDesc("");
        return aResult;
    }

    /**
     * Shared by both slot maps; mIndex and mId are fixed at registration, while mListener can be
     * replaced by re-registering the id.
     */
    private class Slot {
        public int mIndex;
        public String mId;
        public MOSlotListener mListener;
    }

    private static class SlotHandler extends Handler {
        @Override
        public void handleMessage(Message aMsg) {
            // Reads the slot table through the singleton, because this nested class is static and
            // holds no reference to the platform.
            MOPlatform aPlatform = MOPlatform.instance();
            HashMap<Integer, Slot> aSlots_ = aPlatform.mSlots_;
            Slot aSlot = aSlots_.get(aMsg.what);
            if (aSlot != null) {
                MOSlotListener aListener = aSlot.mListener;
                // aMsg.obj is the map given to slotMessage and may be null if the caller passed
                // null.
                aListener.slotHandled(aSlot.mId, (Map<String, Object>) aMsg.obj);
            }
            super.handleMessage(aMsg);
        }
    }
}
