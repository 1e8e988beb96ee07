/*
 * Connects AppsFlyer tracking to the platform's plugin system and reports completed purchases to
 * it. pluginInit reads an app id and key from the platform's values and starts AppsFlyer with the
 * application context. It then registers this object as a platform event listener, so
 * eventTriggered can turn billing-end events into af_purchase events. The mInited flag is shared
 * by both paths: events are ignored until an init with both values has succeeded. pluginDestory
 * removes the listener again.
 */
package com.caltanix.mosdk.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;

import java.util.HashMap;
import java.util.Map;

public class Plugin implements
    MOConstants, MOPlugin, MOEventListener
{
    @Override
    public String pluginId()
    {
        return "com.caltanix.mosdk.appsflyer.Plugin";
    }

    @Override
    public String pluginName()
    {
        return "AppsFlyer SDK";
    }

    @Override
    public String pluginVersion()
    {
        return "1.13.0";
    }

    @Override
    public String pluginInVersion()
    {
        return "1.0.10003";
    }

    /**
     * The do/while(false) lets each check break out with aRet as last set. The result is true when
     * already inited or when no app id is configured, and false on a null context or a missing
     * key.
     */
    @Override
    public boolean pluginInit(Context aContext)
    {
        boolean aRet = false;

        do {
            if (mInited) {
                MOLog.info("AppsFlyer: re-inited");
                aRet = true;
                break;
            }

            if (aContext == null) {
                MOLog.info("AppsFlyer: invalid context");
                break;
            }

            String aID, aKey;
            MOPlatform aPlatform = MOPlatform.instance();
            aID = aPlatform.getValue("mosdk_appsflyer_app_id");
            if (aID == null || aID.isEmpty()) {
                // Not configured: the plugin is simply skipped
                MOLog.info("AppsFlyer: app id is not setup");
                aRet = true;
                break;
            }

            aKey = aPlatform.getValue("mosdk_appsflyer_app_key");
            if (aKey == null || aKey.isEmpty()) {
                MOLog.info("AppsFlyer: invalid app key");
                break;
            }

            // Tracking starts with the application context rather than the caller's context, and
            // the cast requires getApplicationContext to return an Application.
            Application aApp =
                    (Application)aContext.getApplicationContext();
            AppsFlyerLib aAF = AppsFlyerLib.getInstance();
            aAF.startTracking(aApp, aKey);

            // The state is stored only after startTracking; setting mInited is what lets
            // eventTriggered act on later events.
            mAppID = aID;
            mAppKey = aKey;
            mInited = true;

            MOLog.info("AppsFlyer: inited");

            // Registering the listener is the last step, so the result of a successful first init
            // is whatever init returns, currently true.
            aRet = init();
        }
        while (false);

        return aRet;
    }

    /**
     * Undoes the registration made in init; mInited and the stored id and key are left as they
     * are.
     */
    @Override
    public void pluginDestory()
    {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.removeListener(this);
    }

    @Override
    public void pluginOnDestroy(Context aContext)
    {
    }

    /**
     * None of the activity lifecycle hooks are handled; each reports false.
     */
    @Override
    public boolean pluginActived(Context aContext)
    {
        return false;
    }

    @Override
    public boolean pluginInactived(Context aContext)
    {
        return false;
    }

    @Override
    public boolean pluginActivityResult(
        Activity aActivity, int aRequestCode,
        int aResultCode, Intent aData)
    {
        return false;
    }

    @Override
    public boolean pluginNewIntent(
        Activity aActivity, Intent aIntent)
    {
        return false;
    }

    @Override
    public boolean eventTriggered(MOEvent aEvent)
    {
        // Events are dropped when init has not succeeded, including the case where no app id was
        // configured.
        if (!mInited || aEvent == null) {
            return false;
        }

        String aName = aEvent.getName();
        if (aName == null || aName.isEmpty()) {
            return false;
        }

        Object aObj;

        // Only the billing-end event does work; billing start is matched but does nothing, and
        // other names fall through. Every path returns false.
        switch (aName) {
            case "event.platform.billing.start":
                break;

            case "event.platform.billing.end":
                // Channel, product and context must all be present with the expected types; if any
                // is missing the purchase is skipped without a log.
                aObj = aEvent.get("arg.channel");
                if (aObj == null || !(aObj instanceof String)) {
                    break;
                }

                String aChannel = (String)aObj;

                aObj = aEvent.get("arg.product");
                if (aObj == null || !(aObj instanceof MOProduct)) {
                    break;
                }

                MOProduct aProduct = (MOProduct)aObj;

                aObj = aEvent.get("arg.context");
                if (aObj == null || !(aObj instanceof Context)) {
                    break;
                }

                Context aContext = (Context)aObj;

                String aType = aProduct.getType();
                String aCY = aProduct.getCurrencyCode();
                float aPrice = aProduct.getFloatPrice();

                // For this product type the revenue is the price in units times the TWD to USD
                // rate, always reported in USD, whatever currency the product has.
                if ("mycard".equals(aType)) {
                    aCY = "USD";
                    aPrice = aProduct.getFloatPrice() * MOProduct.EX_MC_PT_USD;
                }

                // Revenue is boxed as a Float. Example: a "mycard" product with float price 100 is
                // sent as 100 times EX_MC_PT_USD with currency "USD", while other types keep their
                // own price and currency code.
                AppsFlyerLib aLib = AppsFlyerLib.getInstance();
                Map<String, Object> aMap = new HashMap<String, Object>();
                aMap.put("af_revenue", aPrice);
                aMap.put("af_content_type", aChannel);
                aMap.put("af_content_id", aProduct.getIdentifier());
                aMap.put("af_currency",  aCY);
                aLib.trackEvent(aContext, "af_purchase", aMap);
                break;
        }

        return false;
    }

    /**
     * The id and key stay null until pluginInit gets past the key check.
     */
    public boolean isInited()
    {
        return mInited;
    }

    public String getAppID()
    {
        return mAppID;
    }

    public String getAppKey()
    {
        return mAppKey;
    }

    // ---------- Private ----------
    private boolean init()
    {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.addListener(this);

        return true;
    }

    /**
     * Set once by pluginInit and never cleared.
     */
    private boolean mInited;
    private String mAppID;
    private String mAppKey;
};
