/*
 * Starts the PartyTrack tracking SDK from platform config values and reports finished purchases to
 * it. pluginInit reads the debug flag, app id and app key through MOPlatform.getValue, calls
 * Track.setDebugMode and Track.start, and then registers the plugin as a platform event listener;
 * pluginDestory removes it again. eventTriggered acts only after a successful init, turning the
 * product on a billing-end event into a Track.payment call.
 */
package com.caltanix.mosdk.partytrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUtil;

import it.partytrack.sdk.Track;

public class Plugin
implements MOConstants, MOPlugin, MOEventListener {
	/**
	 * Set only once Track.start has run; it makes repeat pluginInit calls return true without
	 * starting again and gates eventTriggered.
	 */
	private boolean mInited;
	 // debug mode
	private boolean mDebug;
	 // app id
	private int mAppID;
	 // app key
	private String mAppKey = "";
public String pluginId() {
	return "com.caltanix.mosdk.partytrack.Plugin";
}
public String pluginName() {
	return "PartyTrack SDK";
}
public String pluginVersion() {
	return "1.13.0";
}
public String pluginInVersion() {
	return "1.0.10003";
}
public boolean pluginInit(Context context) {
	if (mInited) {
		MOLog.info("PartyTrack: re-inited");
		return true;
	}
	 // validate context
	if (null == context) {
		MOLog.info("PartyTrack: invalid context");
		return false;
	}
	// load configs
	MOPlatform platform = MOPlatform.instance();
	String env;
	 // load debug mode
	boolean debug = false;
	env = platform.getValue("mosdk_partytrack_debug");
	// Only an exact "Y" turns debug on; any other value, such as "y" or "yes", leaves it off.
	if (null != env && !env.isEmpty()) debug = "Y".equals(env);
	 // load app id
	int appID;
	env = platform.getValue("mosdk_partytrack_app_id");
	// The id must be all digits; when it is missing this returns true without starting the SDK or
	// setting mInited, whereas a missing key below returns false.
	if (null != env && !env.isEmpty() && MOUtil.isDigits(env)) appID = MOUtil.intValue(env, 0);
	else {
		MOLog.info("PartyTrack: app id is not setup");
		return true;
	}
	 // load app key
	String appKey;
	env = platform.getValue("mosdk_partytrack_app_key");
	if (null != env && !env.isEmpty()) appKey = env;
	else {
		MOLog.info("PartyTrack: invalid app key");
		return false;
	}
	// initialize
	 // set debug mode
	Track.setDebugMode(debug);
	 // register with party track
	Track.start(context, appID, appKey);
	 // save configs
	mDebug = debug;
	mAppID = appID;
	mAppKey = appKey;
	 // mark inited
	mInited = true;
	MOLog.info("PartyTrack: inited");
	// pluginInit's final result is init's, which is always true here.
	return init();
}
public void pluginDestory() {
	 // remove event listener
	MOPlatform platform = MOPlatform.instance();
	platform.removeListener(this);
}
public void pluginOnDestroy(Context context) {
}
public boolean pluginActived(Context context) {
	return false;
}
public boolean pluginInactived(Context context) {
	return false;
}
public boolean pluginActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	return false;
}
public boolean pluginNewIntent(Activity activity, Intent data) {
	return false;
}
public boolean eventTriggered(MOEvent event) {
	// validate state
	if (!mInited || null == event) return false;
	// get event name
	String name = event.getName();
	if (null == name || name.isEmpty()) return false;
	// check event name
	switch (name) {
	// Billing start is matched only to be ignored; names not listed fall through the switch
	// unchanged.
	case "event.platform.billing.start": break;	// do nothing;
	case "event.platform.billing.end":
		 // retrieve product
		Object arg = event.get("arg.product");
		if (null == arg || !(arg instanceof MOProduct)) break;
		MOProduct product = (MOProduct)arg;
		 // fire payment event
		String type = product.getType();
		String title = product.getName();
		String currencyCode = product.getCurrencyCode();
		float price = product.getFloatPrice();
		if ("mycard".equals(type)) {
			 // mycard payments are reported in usd
			currencyCode = "USD";
			// MyCard prices are scaled by the constant MOProduct.EX_MC_PT_USD; a price of 150 is
			// sent as 150 times that factor, in USD.
			price = product.getFloatPrice() * MOProduct.EX_MC_PT_USD;
		}
		// Every report counts as a single unit.
		Track.payment(title, price, currencyCode, 1);
		break;
	}
	// The result is false for every event, including after a payment is reported.
	return false;
}
public boolean isInited() {
	return mInited;
}
public boolean isDebug() {
	return mDebug;
}
public int getAppID() {
	return mAppID;
}
public String getAppKey() {
	return mAppKey;
}
private boolean init() {
	// register as listener
	MOPlatform platform = MOPlatform.instance();
	platform.addListener(this);
	return true;
}
}
