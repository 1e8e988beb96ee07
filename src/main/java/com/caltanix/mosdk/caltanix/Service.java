/*
 * Sends account and billing requests as HTTP POST calls to a login server and a pay server, and
 * reports each outcome as an int status plus entries in a caller-supplied map. Each request method
 * checks its inputs, builds a form-style body by string concatenation, posts it through
 * MOUtil.http_request and parses the JSON reply. The status codes are 0 for success, 100103 for
 * rejected input, 100100 for an empty or absent reply, 100101 for a reply that fails to parse, and
 * 500200 when the server reports an error. Passport endpoints answer with "ret"/"error"/"data"
 * keys, and billing endpoints answer with "r"/"d". Hosts, ports and app name/key are plain fields
 * defaulting to empty strings and port 0, so setAppInfo and set need to run before any request.
 */
package com.caltanix.mosdk.caltanix;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide services for backend API calls.
 */
public class Service implements MOConstants {
	/**
	 * Login host and port serve every /passport endpoint; pay host and port serve the product and
	 * /billing endpoints.
	 */
	private String mLoginHost = "";
	private int mLoginPort;
	private String mPayHost = "";
	private int mPayPort;
	/**
	 * App name is sent as "appid", "app_name" or "app" depending on the endpoint. The key goes out
	 * as "sign" in join and guest and as "app_key" in bind.
	 */
	private String mAppName = "";
	private String mAppKey = "";

	/**
	 * Package-private, so instances can only be created from inside this package.
	 */
	Service() { }

	public void setAppInfo(String aName, String aKey) {
		mAppName = aName;
		mAppKey = aKey;
	}

	/**
	 * Stores both server endpoints without validation; later calls read whatever is current at
	 * call time.
	 */
	public void set(String aLoginHost, int aLoginPort, String aPayHost, int aPayPort) {
		mLoginHost = aLoginHost;
		mLoginPort = aLoginPort;
		mPayHost = aPayHost;
		mPayPort = aPayPort;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public String getLoginHost() {
		return mLoginHost;
	}

	public int getLoginPort() {
		return mLoginPort;
	}

	public String getPayHost() {
		return mPayHost;
	}

	public int getPayPort() {
		return mPayPort;
	}

	/**
	 * Registers a new account; name, password and email are appended to the body exactly as given.
	 * On success it fills user.id, user.name and user.token from the reply's "data" object.
	 */
	public int join(final Map<String, Object> aRes, final String aName, final String aPwd, final String aEmail) {
		if (aRes == null || !MOUtil.validUser(aName) || !MOUtil.validPassword(aPwd) || !MOUtil.validEmail(aEmail))
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		String aAppKey = mAppKey;
		StringBuilder aSb = new StringBuilder();
		aSb.append("account=").append(aName)
			.append("&password=").append(aPwd)
			.append("&email=").append(aEmail)
			.append("&appid=").append(aAppName)
			.append("&sign=").append(aAppKey);
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/register", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			// In org.json, getInt and getString throw when the key is missing, so a reply without
			// "error" yields 100101 even when "ret" is 0.
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			// The server's nonzero code and text are copied into aRes as "code"/"message";
			// existing map entries are not cleared.
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			// All three fields are read before any put, so a missing field gives 100101 without
			// writing partial user.* entries.
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Binds name, password and email to the existing user id aId. The body ends with an empty
	 * "sign=" value.
	 */
	public int bind(final Map<String, Object> aRes, final String aId, final String aName, final String aPwd, final String aEmail) {
		if (aRes == null || !MOUtil.validUserId(aId) || !MOUtil.validUser(aName) || !MOUtil.validPassword(aPwd) || !MOUtil.validEmail(aEmail))
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		String aAppKey = mAppKey;
		StringBuilder aSb = new StringBuilder();
		aSb.append("app_name=").append(aAppName)
			.append("&app_key=").append(aAppKey)
			.append("&uid=").append(aId)
			.append("&user=").append(aName)
			.append("&password=").append(aPwd)
			.append("&email=").append(aEmail)
			.append("&sign=");
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/bind", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			// This reply carries the account under "name" rather than "account". It must also
			// contain string "facebook" and "google" fields, or the whole call returns 100101.
			String aAcc = aParams.getString("name");
			String aToken = aParams.getString("token");
			String aFacebook = aParams.getString("facebook");
			String aGoogle = aParams.getString("google");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
			aRes.put("user.facebook", aFacebook);
			aRes.put("user.google", aGoogle);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Password login, with no app key in the body.
	 */
	public int login(final Map<String, Object> aRes, final String aName, final String aPwd) {
		if (aRes == null || !MOUtil.validUser(aName) || !MOUtil.validPassword(aPwd))
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		StringBuilder aSb = new StringBuilder();
		aSb.append("account=").append(aName)
			.append("&password=").append(aPwd)
			.append("&appid=").append(aAppName);
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/login", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			// Logs the status, message, uid and account, but not the token.
			MOLog.info("login success - %d|%s|%s,%s", aInt, aDesc, aUID, aAcc);
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Guest login keyed only by device serial, signed with the app key; an empty device string is
	 * rejected.
	 */
	public int guest(final Map<String, Object> aRes, final String aDevice) {
		if (aRes == null || aDevice == null || aDevice.isEmpty())
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		String aAppKey = mAppKey;
		StringBuilder aSb = new StringBuilder();
		aSb.append("devicesn=").append(aDevice)
			.append("&appid=").append(aAppName)
			.append("&sign=").append(aAppKey);
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/visitor", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Third-party login: the Facebook id travels as "lp" and its access token as "accesstoken",
	 * alongside the device serial.
	 */
	public int facebook(final Map<String, Object> aRes, final String aDevice, final String aFBID, final String aFBToken) {
		if (aRes == null || aDevice == null || aDevice.isEmpty() || aFBID == null || aFBID.isEmpty() || aFBToken == null || aFBToken.isEmpty())
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		StringBuilder aSb = new StringBuilder();
		aSb.append("devicesn=").append(aDevice)
			.append("&appid=").append(aAppName)
			.append("&lp=").append(aFBID)
			.append("&accesstoken=").append(aFBToken);
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/thirdLogin", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Google login reuses the third-party endpoint. The Google id is sent in the "devicesn" slot,
	 * "lp" is fixed to "google", and no token is sent.
	 */
	public int google(final Map<String, Object> aRes, final String aGID) {
		if (aRes == null || aGID == null || aGID.isEmpty())
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		StringBuilder aSb = new StringBuilder();
		aSb.append("devicesn=").append(aGID)
			.append("&appid=").append(aAppName)
			.append("&lp=").append("google");
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/thirdLogin", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Re-authenticates a stored user with its saved token instead of a password; the account
	 * string sent depends on the kind of account.
	 */
	public int loginWithToken(final Map<String, Object> aRes, final MOUser aUser) {
		if (aRes == null || aUser == null)
			return 100103;
		String aHost = mLoginHost;
		int aPort = mLoginPort;
		String aAppName = mAppName;
		StringBuilder aSb = new StringBuilder();
		aSb.append("account=");
		// Guest is tested before quick, so a user reporting both is treated as a guest. For
		// example, device "D1" gives "D1@yk"; a quick account bound to Facebook id "F9" on device
		// "D1" gives "D1@F9"; an unbound quick account with Google id "G2" gives "G2@google"; any
		// other user sends its name.
		if (aUser.isGuestAccount())
			aSb.append(aUser.getDevice()).append("@yk");
		else if (aUser.isQuickAccount()) {
			if (aUser.isFacebookBound())
				aSb.append(aUser.getDevice()).append('@').append(aUser.getFacebookID());
			else
				aSb.append(aUser.getGoogleID()).append("@google");
		}
		else
			aSb.append(aUser.getName());
		aSb.append("&token=").append(aUser.getToken())
			.append("&appid=").append(aAppName);
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/passport/login", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("ret");
			String aDesc = aJSON.getString("error");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				return 500200;
			}
			JSONObject aParams = aJSON.getJSONObject("data");
			String aUID = aParams.getString("uid");
			String aAcc = aParams.getString("account");
			String aToken = aParams.getString("token");
			aRes.put("user.id", aUID);
			aRes.put("user.name", aAcc);
			aRes.put("user.token", aToken);
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * Fetches product definitions from the pay server. The product name may be empty but not null,
	 * while the locale must be non-empty.
	 */
	public int productList(final Map<String, Object> aRes, final String aProductName, final String aLocale) {
		if (aRes == null || aProductName == null || aLocale == null || aLocale.isEmpty())
			return 100103;
		StringBuilder aSb = new StringBuilder();
		String aHost = mPayHost;
		int aPort = mPayPort;
		String aAppName = mAppName;
		aSb.append("app=").append(aAppName)
			.append("&locale=").append(aLocale)
			.append("&name=").append(aProductName);
		String aPost = aSb.toString();
		// Logs the full request body before sending.
		MOLog.info("RP>%s", aPost);
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/mproduct/plist", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			if (aInt != 0)	{
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				MOLog.info("RP failed - %d|%s", aInt, aDesc);
				return 500200;
			}
			// Every element must carry all ten fields read below. One missing field aborts the
			// whole list with 100101, and no "products" entry is written.
			JSONArray aProducts = aJSON.getJSONArray("products");
			if (aProducts != null) {
				int aCount = aProducts.length();
				MOProduct[] aArray = new MOProduct[aCount];
				for (int aIndex = 0; aIndex < aCount; ++aIndex) {
					JSONObject aEle = aProducts.getJSONObject(aIndex);
					String aId = aEle.getString("id");
					String aName = aEle.getString("name");
					String aType = aEle.getString("channel");
					String aLoc = aEle.getString("locale");
					String aTitle = aEle.getString("title");
					String aDescription = aEle.getString("desc");
					String aPrice = aEle.getString("price");
					String aCurCode = aEle.getString("curCode");
					String aCurSym = aEle.getString("curSym");
					// The amount is read as a long from "priceAM", while "price" stays a display
					// string.
					long aPriceAM = aEle.getLong("priceAM");

					// The id is passed as the last constructor argument, after priceAM.
					MOProduct aProduct = new MOProduct(aName, aType, aLoc, aTitle, aDescription, aPrice, aCurCode, aCurSym, aPriceAM, aId);
					aArray[aIndex] = aProduct;
				}
				aRes.put("products", aArray);
			}
			MOLog.info("RP success - %d|%s|%s", aInt, aDesc, aProducts == null ? "" : aProducts.toString());
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}

	/**
	 * aAppin is dereferenced without a null check, so it must be non-null. Its user is fetched
	 * only to require a logged-in user and is not otherwise used.
	 */
	public int requestProducts(final Plugin aAppin, final Map<String, Object> aRes, final String[] aChannels, final String aLocale, final String[] aNames, final String aModified) {
		if (aRes == null || aChannels == null || aLocale == null || aLocale.isEmpty())
			return 100103;
		MOUser aUser = aAppin.getUser();
		if (aUser == null)
			return 100103;

		StringBuilder aSb = new StringBuilder();
		String aHost = mPayHost;
		int aPort = mPayPort;
		String aAppName = mAppName;
		aSb.append("app=").append(aAppName)
			.append("&locale=").append(aLocale)
			.append("&modified=").append(aModified)
			.append("&channels=");
		// Channels are joined with commas, e.g. {"a","b"} gives "channels=a,b". A null aNames
		// leaves "names=" empty.
		for (int aIdx = 0, aCount = aChannels.length; aIdx < aCount; ++aIdx) {
			if (aIdx > 0)
				aSb.append(',');
			aSb.append(aChannels[aIdx]);
		}
		aSb.append("&names=");
		if (aNames != null) {
			for (int aIdx = 0, aCount = aNames.length; aIdx < aCount; ++aIdx) {
				if (aIdx > 0)
					aSb.append(',');
				aSb.append(aNames[aIdx]);
			}
		}
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/billing/products", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			if (aInt != 0) {
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				MOLog.info("RP failed - %d|%s", aInt, aDesc);
				return 500200;
			}
			// "modified" is read before the product list, so a reply lacking it fails with 100101.
			// It is stored only together with "products".
			String aRespModified = aJSON.getString("modified");
			JSONArray aProducts = aJSON.getJSONArray("products");
			if (aProducts != null) {
				int aCount = aProducts.length();
				MOProduct[] aArray = new MOProduct[aCount];
				for (int aIndex = 0; aIndex < aCount; ++aIndex) {
					JSONObject aEle = aProducts.getJSONObject(aIndex);
					String aId = aEle.getString("id");
					String aName = aEle.getString("name");
					String aType = aEle.getString("channel");
					String aLoc = aEle.getString("locale");
					String aTitle = aEle.getString("title");
					String aDescription = aEle.getString("desc");
					String aPrice = aEle.getString("price");
					String aCurCode = aEle.getString("curCode");
					String aCurSym = aEle.getString("curSym");
					long aPriceAM = aEle.getLong("priceAM");

					MOProduct aProduct = new MOProduct(aName, aType, aLoc, aTitle, aDescription, aPrice, aCurCode, aCurSym, aPriceAM, aId);
					aArray[aIndex] = aProduct;
			   }
				aRes.put("modified", aRespModified);
				aRes.put("products", aArray);
			}
			MOLog.info("RP success - %d|%s|%s|%s", aInt, aDesc, aRespModified, aProducts == null ? "" : aProducts.toString());
		}
		catch (JSONException e) {
			return 100101;
		}
		return 0;
	}
	
	/**
	 * The body comes entirely from aOrder.toPostString(); this method adds no app name of its own.
	 */
	public int createOrder(final Map<String, Object> aRes, final MOOrder aOrder) {
		if (aRes == null || aOrder == null)
			return 100103;
		String aHost = mPayHost;
		int aPort = mPayPort;
		String aPost = aOrder.toPostString();
		String aData = MOUtil.http_request("POST", false, aHost, aPort, "/billing/create", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			// "order" is read before "r" is checked, so a failure reply without an order id
			// returns 100101 rather than 500200.
			String aOrderId = aJSON.getString("order");
			if (aInt != 0) {
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				MOLog.info("CO failed - %d|%s|%s", aInt, aDesc, aOrderId);
				return 500200;
			}
			// On success the server-issued id is written into the caller's MOOrder object, so the
			// caller's order is updated in place.
			aOrder.setID(aOrderId);
			MOLog.info("CO success - %d|%s|%s", aInt, aDesc, aOrderId);
			return 0;
		}
		catch (JSONException e) {
			return 100101;
		}
	}
	
	/**
	 * aRes serves as both input and output. String entries "arg.channel" and "arg.order" are
	 * required, and they are sent as "channel" and "order".
	 */
	public int completeOrder(final Map<String, Object> aRes) {
		if (aRes == null)
			return 100103;
		Object aObj = aRes.get("arg.channel");
		if (aObj == null || !(aObj instanceof String))
			return 100103;
		String aChannel = (String)aObj;
		aObj = aRes.get("arg.order");
		if (aObj == null || !(aObj instanceof String))
			return 100103;
		String aOrder = (String)aObj;
		StringBuilder aSb = new StringBuilder();
		aSb.append("app=").append(mAppName)
			.append("&channel=").append(aChannel)
			.append("&order=").append(aOrder);
		// Every other String-valued entry is forwarded as key=value, with only the value
		// URL-encoded; non-String values are skipped. For example,
		// {"arg.channel":"gp","arg.order":"O1","receipt":"x"} yields
		// "app=<name>&channel=gp&order=O1&receipt=" followed by the encoded "x". The order of the
		// extra pairs follows the map's iteration order.
		Set<Map.Entry<String, Object>> aEntries = aRes.entrySet();
		for (Map.Entry<String, Object> aEntry : aEntries) {
			String aKey = aEntry.getKey();
			if ("arg.channel".equals(aKey) || "arg.order".equals(aKey))
				continue;
			aObj = aEntry.getValue();
			if (aObj == null || !(aObj instanceof String))
				continue;
			String aStr = (String)aObj;
			aSb.append('&').append(aKey).append('=').append(MOUtil.encodeURL(aStr));
		}
		String aPost = aSb.toString();
		// Uses the current pay host and port fields directly rather than local copies.
		String aData = MOUtil.http_request("POST", false, mPayHost, mPayPort, "/billing/complete", "", aPost);
		if (aData == null || aData.isEmpty())
			return 100100;
		try {
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			// As in createOrder, "order" must be present even in a failure reply, or the result is
			// 100101. Unlike createOrder, the id is only logged here and not stored.
			String aOrderId = aJSON.getString("order");
			if (aInt != 0) {
				aRes.put("code", aInt);
				aRes.put("message", aDesc);
				MOLog.info("CHO failed - %d|%s", aInt, aDesc);
				return 500200;
			}
			MOLog.info("CHO success - %d|%s|%s", aInt, aDesc, aOrderId);
			return 0;
		}
		catch (JSONException e) {
			return 100101;
		}
	}
}
