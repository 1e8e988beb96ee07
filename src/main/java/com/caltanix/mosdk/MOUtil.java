/*
 * Static helpers for an Android SDK: URL encoding, MD5 request signing and checking, plain HTTP
 * calls, device identifiers, resource lookup by name, toast messages and string checks. Signing
 * runs md5Sign → getSignSource → digest → toHexString and then queryString, and md5Verify rebuilds
 * the same source to compare against the received sign. The resource helpers resolve names in the
 * app's own package through Resources.getIdentifier, where 0 means not found. The only shared
 * state is gToast, the last toast shown, which showMessage cancels before it shows the next one.
 */
package com.caltanix.mosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class MOUtil implements MOConstants
{
	/**
	 * Last toast shown. Each showMessage call replaces it, so at most one toast from this class is
	 * pending at a time.
	 */
	private static Toast gToast = null;
	/**
	 * Lower-case digits, so every hex string built by toHexString, and therefore every digest, is
	 * lower-case.
	 */
	public static final char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};

	public static String encodeURL(String aStr)
	{
		return encodeURL(aStr, "UTF-8");
	}
	
	/**
	 * Returns "" for a null or empty string or charset, and also when the charset is unsupported,
	 * since that exception is swallowed. URLEncoder does form encoding: "a b&c" becomes "a+b%26c".
	 */
	public static String encodeURL(String aStr, String aCharSet)
	{
		String aOut = "";

		if (null != aStr && !aStr.isEmpty() && null != aCharSet && !aCharSet.isEmpty())
		{
			try
			{
				aOut = URLEncoder.encode(aStr, aCharSet);
			}
			catch (UnsupportedEncodingException e)
			{

			}
		}

		return aOut;
	}

	public static String decodeURL(String aStr)
	{
		return decodeURL(aStr, "UTF-8");
	}

	/**
	 * Mirrors encodeURL: "+" turns back into a space, and null, empty or unsupported input gives
	 * "". A malformed % escape raises IllegalArgumentException from URLDecoder, which is not
	 * caught here.
	 */
	public static String decodeURL(String aStr, String aCharSet)
	{
		String aOut = "";

		if (null != aStr && !aStr.isEmpty() && null != aCharSet && !aCharSet.isEmpty())
		{
			try
			{
				aOut = URLDecoder.decode(aStr, aCharSet);
			}
			catch (UnsupportedEncodingException e)
			{

			}
		}

		return aOut;
	}

	/**
	 * True only when sign_type is exactly "md5", sign is 32 hex characters, and sign equals the
	 * MD5 of getSignSource over the same map. Because getSignSource skips only "sign", the
	 * sign_type entry is itself covered by the signature.
	 */
	public static boolean md5Verify(Map<String, String> aParam, String aSecret)
	{
		boolean bDone = false;
		String aSignType = aParam.get("sign_type");

		if ("md5".equals(aSignType))
		{
			String aSign = aParam.get("sign");

			if (validMD5(aSign))
			{
				String aSrc = getSignSource(aParam, aSecret);
				String aDigest = MOUtil.digest(aSrc);

				// The comparison is case-sensitive and digest yields lower-case hex, so only a
				// lower-case sign can match even though validMD5 accepts either case.
				bDone = aSign.equals(aDigest);
			}
		}

		return bDone;
	}

	/**
	 * Mutates the caller's map. sign_type goes in before the source is built, so it is signed
	 * exactly as md5Verify will later rebuild it. sign is added only afterwards; any earlier sign
	 * value is skipped by getSignSource and then overwritten. The return value is the whole map,
	 * sign included, as a query string.
	 */
	public static String md5Sign(Map<String, String> aParam, String aSecret)
	{
		String aStr = "";

		if (null != aParam)
		{
			aParam.put("sign_type", "md5");

			String aSrc = getSignSource(aParam, aSecret);
			String aSign = MOUtil.digest(aSrc);

			aParam.put("sign", aSign);

			aStr = queryString(aParam);
		}

		return aStr;
	}

	/**
	 * Walks the map in its own iteration order, unlike getSignSource, which sorts. Keys and values
	 * are UTF-8 form-encoded and null values become empty: {a:"1", b:null} gives "a=1&b=". For an
	 * empty map it returns "".
	 */
	public static String queryString(Map<String, String> aParam)
	{
		StringBuilder aSb = new StringBuilder();

		Iterator<String> iter = aParam.keySet().iterator();
		while(iter.hasNext())
		{
			String aKey = iter.next();
			String aValue = aParam.get(aKey);

			if (null == aValue)
			{
				aValue = "";
			}

			if (0 < aSb.length())
			{
				aSb.append('&');
			}

			aSb
				.append(MOUtil.encodeURL(aKey, "UTF-8"))
				.append("=")
				.append(MOUtil.encodeURL(aValue, "UTF-8"));
		}

		return aSb.toString();
	}

	// Sorted "key=value&" pairs (without "sign"), followed by "secret=<secret>".
	public static String getSignSource(Map<String, String> aParam, String aSecret)
	{
		Set<String> aKeys = aParam.keySet();

		String[] aArray = new String[aKeys.size()];
		aKeys.toArray(aArray);

		// String sort uses UTF-16 code unit order, so upper-case keys come before lower-case ones.
		// Values go in raw, not URL-encoded as in queryString. Example: {b:"2", a:"1", sign:"x"}
		// with secret "k" gives "a=1&b=2&secret=k".
		Arrays.sort(aArray);

		StringBuilder aSb = new StringBuilder();

		for (String aKey : aArray)
		{
			if (!aKey.equals("sign"))
			{
				String aValue = aParam.get(aKey);

				if (null == aValue)
				{
					aValue = "";
				}

				aSb
					.append(aKey)
					.append("=")
					.append(aValue)
					.append('&');
			}
		}

		aSb
			.append("secret")
			.append('=')
			.append(aSecret);

		return aSb.toString();
	}

	/**
	 * True means the ACTION_VIEW intent was handed to startActivity, not that it was handled. If
	 * no activity can handle the URI, startActivity throws ActivityNotFoundException and this
	 * method does not catch it.
	 */
	public static boolean openURL(Context aContext, String aURL)
	{
		boolean bDone = false;

		if (null != aContext && null != aURL && !aURL.isEmpty())
		{
			Uri aUri = Uri.parse(aURL);

			Intent aIntent = new Intent();
	        aIntent.setAction(Intent.ACTION_VIEW);
	        aIntent.setData(aUri);
	        aContext.startActivity(aIntent);

	        bDone = true;
		}

        return bDone;
    }

	public static String http_request(String aMethod, boolean aHttps, String aHost, int aPort, String aURI, String aCmd, String aData)
	{
		String aStr = "";
		
		if (aPort < 0 || aPort > 65535)
		{
			aPort = 80;
		}

		StringBuilder aSb = new StringBuilder();
		aSb
			.append(aHttps ? "https://" : "http://")
			.append(aHost);

		// The port is left out when it is the scheme's default, 443 for https or 80 for http.
		if (aHttps ? 443 != aPort : 80 != aPort)
		{
			aSb
				.append(':')
				.append(aPort);
		}

		aSb.append(aURI);

		if (null != aCmd && !aCmd.isEmpty())
		{
			aSb
				.append('?')
				.append(aCmd);
		}

		try
		{
			String aPath = aSb.toString();
			URL aURL = new URL(aPath);
			
			aStr = http_request(aURL, aMethod, aData);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return aStr;
	}

	/**
	 * Returns the response body as text, or "" on any IOException or NullPointerException; the
	 * connection is always disconnected in finally. A null or empty method becomes GET. Every
	 * request carries a form-urlencoded Content-Type, and aData is written only when it is
	 * non-empty.
	 */
	public static String http_request(URL aURL, String aMethod, String aData)
	{
		String aStr = "";

		if (null != aURL)
		{
			HttpURLConnection aConn = null;

			try
	        {
				if (null == aMethod || aMethod.isEmpty())
				{
					aMethod = "GET";
				}

	            aConn = (HttpURLConnection)aURL.openConnection();
	            aConn.setDoOutput(true);
	            aConn.setDoInput(true);
	            aConn.setRequestMethod(aMethod);
	            aConn.setUseCaches(false);
	            aConn.setInstanceFollowRedirects(true);
	            aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            aConn.connect();

	            if (null != aData && !aData.isEmpty())
	            {
	            	DataOutputStream aOutput = new DataOutputStream(aConn.getOutputStream());
		            // writeBytes keeps only the low byte of each char, so aData should already be
		            // ASCII, for example the percent-encoded output of queryString or md5Sign.
		            aOutput.writeBytes(aData);
		            aOutput.flush();
		            aOutput.close();
	            }

	            // For an HTTP error status HttpURLConnection throws IOException here, so error
	            // responses also come back as "". The reader decodes with the platform default
	            // charset.
	            InputStream aInput = aConn.getInputStream();
	            InputStreamReader aReader = new InputStreamReader(aInput);
	            StringBuilder aSb = new StringBuilder();
	            char[] aChars = new char[128];

	            while (true)
	            {
	                int aRead = aReader.read(aChars);

	                // read returns -1 at end of stream. Because the check is less than 1, a read
	                // of 0 also ends the loop.
	                if (1 > aRead)
	                {
	                    break;
	                }

	                aSb.append(aChars, 0, aRead);
	            }

	            aStr = aSb.toString();
	            
	            aReader.close();
	        }
			catch (IOException e)
	        {
	            e.printStackTrace();
	        }
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (null != aConn)
				{
					aConn.disconnect();
				}
			}
		}

		return aStr;
	}

	/**
	 * Sends the same request as http_request but returns the live response stream. On success the
	 * connection is not disconnected, so the caller owns the stream and must close it. It returns
	 * null on failure and disconnects only after an IOException.
	 */
	public static InputStream http_request_is(URL aURL, String aMethod, String aData)
	{
		InputStream aInput = null;

		if (null != aURL)
		{
			HttpURLConnection aConn = null;

			try
	        {
				if (null == aMethod || aMethod.isEmpty())
				{
					aMethod = "GET";
				}

	            aConn = (HttpURLConnection)aURL.openConnection();
	            aConn.setDoOutput(true);
	            aConn.setDoInput(true);
	            aConn.setRequestMethod(aMethod);
	            aConn.setUseCaches(false);
	            aConn.setInstanceFollowRedirects(true);
	            aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            aConn.connect();
	            
	            if (null != aData && !aData.isEmpty())
	            {
	            	DataOutputStream aOutput = new DataOutputStream(aConn.getOutputStream());
		            aOutput.writeBytes(aData);
		            aOutput.flush();
		            aOutput.close();
	            }
	            
	            aInput = aConn.getInputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();

				if (null != aConn)
				{
					aConn.disconnect();
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		
		return aInput;
	}

	/**
	 * MD5 of the UTF-8 bytes of aText as 32 lower-case hex characters, or "" if MD5 is
	 * unavailable. aText must be non-null, because getBytes is called on it directly.
	 */
	public static String digest(String aText)
	{
		String aDigest = "";

		try
		{
			MessageDigest aMD = MessageDigest.getInstance("MD5");

			try
			{
				aMD.update(aText.getBytes("UTF8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			byte[] aBytes = aMD.digest();
			aDigest = toHexString(aBytes);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return aDigest;
	}
	
	/**
	 * IMEI from TelephonyManager. Without phone-state permission the SecurityException is caught
	 * and "" is returned. A null context also gives "". A non-empty id is written to the log.
	 */
	public static String getDeviceIdentifier(Context aContext)
	{
		String aIdent = "";

		if (null == aContext)
		{
			return aIdent;
		}

		TelephonyManager aManager =
			(TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			aIdent = aManager.getDeviceId();
		}
		catch (SecurityException e)
		{
			aIdent = null;
		}

		if (null == aIdent)
		{
			aIdent = "";
		}
		else
		{
			MOLog.info("device id:" + aIdent);
		}

		return aIdent;
	}

	/**
	 * Works the same way as getDeviceIdentifier but reads the SIM serial, giving "" when it is
	 * unavailable or when the permission is missing.
	 */
	public static String getSimSerialNumber(Context aContext)
	{
		String aIdent = "";

		if (null == aContext)
		{
			return aIdent;
		}

		TelephonyManager aManager =
			(TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			aIdent = aManager.getSimSerialNumber();
		}
		catch (SecurityException e)
		{
			aIdent = null;
		}

		if (null == aIdent)
		{
			aIdent = "";
		}
		else
		{
			MOLog.info("device id:" + aIdent);
		}

		return aIdent;
	}

	/**
	 * Reads the Wi-Fi MAC address from the current connection info and reports missing values as
	 * "".
	 */
	public static String getMacAddress(Context aContext)
	{
		String aAdd = "";

		if (null == aContext)
		{
			return aAdd;
		}

		WifiManager aManager = (WifiManager)aContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo aInfo = aManager.getConnectionInfo();
		aAdd = aInfo.getMacAddress();

		// Since Android 6 every app reads the same placeholder, which identifies no device.
		if (null == aAdd || "02:00:00:00:00:00".equals(aAdd))
		{
			aAdd = "";
		}

		return aAdd;
	}

	// Made once and kept in the app's storage, so the device keeps its id.
	public static synchronized String getUUID(Context aContext) 
	{
		// Preferences file "mosdk", key "mosdk.uuid". The method is static synchronized, so
		// concurrent first calls cannot each see "" and store different ids. apply writes in the
		// background, but the in-memory value is visible at once.
		SharedPreferences aPreferences = aContext.getSharedPreferences("mosdk", Context.MODE_PRIVATE);
		String aUUID = aPreferences.getString("mosdk.uuid", "");

		if (aUUID.isEmpty())
		{
			aUUID = UUID.randomUUID().toString();
			aPreferences.edit().putString("mosdk.uuid", aUUID).apply();
		}

		return aUUID;
	}
	
	// Falls back from IMEI to SIM serial, MAC address and finally a random UUID kept in storage.
	public static String getDeviceID(Context aContext)
	{
		// The prefix records the source, such as "imei:…" or "uuid:…". The source is chosen again
		// on every call, so the id changes if, for example, the phone permission is granted later
		// and IMEI becomes readable.
		String aDev = "";
		String aStr = MOUtil.getDeviceIdentifier(aContext);
		
		if (null != aStr && !aStr.isEmpty())
		{
			aDev = "imei:" + aStr;
		}
		else
		{
			aStr = MOUtil.getSimSerialNumber(aContext);
			
			if (null != aStr && !aStr.isEmpty())
			{
				aDev = "sim:" + aStr;
			}
			else
			{
				aStr = MOUtil.getMacAddress(aContext);
				
				if (null != aStr && !aStr.isEmpty())
				{
					aDev = "mac:" + aStr;
				}
				else
				{
					aStr = MOUtil.getUUID(aContext);
					
					if (null != aStr && !aStr.isEmpty())
					{
						aDev = "uuid:" + aStr;
					}
				}
			}
		}
		
		return aDev;
	}
	

	/**
	 * Returns null if the package manager cannot find this app's own package name.
	 */
	public static PackageInfo getPackageInfo(Context context) 
	{
		PackageInfo pi = null;

		try 
		{
		    String aPackageName = context.getPackageName();
		    pi = context.getPackageManager().getPackageInfo(aPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}

		return pi;
	}
	
	/**
	 * One Base64 (no line wrap) SHA-1 hash per signing certificate, in the order PackageManager
	 * lists them. It returns an empty array for a null context or when the lookup or algorithm
	 * fails.
	 */
	public static String[] keyHashs(Context aContext)
	{
		if (null != aContext)
		{
			try
			{
				PackageManager aPM = aContext.getPackageManager();
				PackageInfo aPI = aPM.getPackageInfo(aContext.getPackageName(), PackageManager.GET_SIGNATURES);
				
				ArrayList<String> aList = new ArrayList<String>();
				
				for (Signature aSignature : aPI.signatures)
				{
					MessageDigest aDigest = MessageDigest.getInstance("SHA");
					aDigest.update(aSignature.toByteArray());
					String aHash = Base64.encodeToString(aDigest.digest(), Base64.NO_WRAP);
					aList.add(aHash);
				}
				
				int aCount = aList.size();
				return aList.toArray(new String[aCount]);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				
			}
			catch (NoSuchAlgorithmException e)
			{
				
			}
		}
		
		return new String[]{};
	}
	
	/**
	 * True only when there is an active network, it reports isConnected, and its state is exactly
	 * CONNECTED. A null context or manager gives false.
	 */
	public static boolean isNetworkAvailable(Context aContext)
	{
		boolean bAvailable = false;

		if (null != aContext)
		{
			ConnectivityManager aMgr = (ConnectivityManager)
					aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (null != aMgr)
			{
				NetworkInfo aNetwork = aMgr.getActiveNetworkInfo();

				if (null != aNetwork)
				{
					if (aNetwork.isConnected())
					{
						if (NetworkInfo.State.CONNECTED == aNetwork.getState())
						{
							bAvailable = true;
						}
					}
				}
			}
		}

		return bAvailable;
	}
	
	/**
	 * Returns 0 for null or empty arguments and for names not defined in the app's package, so
	 * callers treat 0 as "not found".
	 */
	public static int getIdentifier(Context aContext, String aType, String aName)
	{
		int aIdentifier = 0;
		
		if (null != aContext && null != aType && !aType.isEmpty() && null != aName && !aName.isEmpty())
		{
			Resources aRes = aContext.getResources();
			aIdentifier = aRes.getIdentifier(aName, aType, aContext.getPackageName());
		}
		
		return aIdentifier;
	}
	
	public static int getIdentifier(Context aContext, String aName)
	{
		return getIdentifier(aContext, "id", aName);
	}
	
	/**
	 * Returns "" when the string resource does not exist instead of throwing.
	 */
	public static String getLocalizedString(Context aContext, String aName)
	{
		String aStr = "";
		
		if (null != aContext && null != aName && !aName.isEmpty())
		{
			Resources aRes = aContext.getResources();
			int aId = aRes.getIdentifier(aName, "string", aContext.getPackageName());
			
			if (0 == aId)
			{
				aStr = "";
			}
			else
			{
				aStr = aRes.getString(aId);
			}
		}
		
		return aStr;
	}
	
	/**
	 * A missing resource gives String.format(""), which is "". Extra arguments are ignored, but a
	 * bad format specifier in the resource throws from String.format.
	 */
	public static String getLocalizedString(Context aContext, String aName, Object... aArgs)
	{
		String aStr = getLocalizedString(aContext, aName);
		aStr = String.format(aStr, aArgs);
		
		return aStr;
	}
	
	/**
	 * A missing color falls back to opaque white (0xFFFFFFFF) rather than 0, which would be fully
	 * transparent.
	 */
	public static int getColor(Context aContext, String aName)
	{
		int aColor = 0;
		int aId = MOUtil.getIdentifier(aContext, "color", aName);
		
		if (0 == aId)
		{
			aColor = 0xFFFFFFFF;
		}
		else
		{
			aColor = aContext.getResources().getColor(aId);
		}
		
		return aColor;
	}
	
	public static int getDrawableIdentifier(Context aContext, String aName)
	{
		return getIdentifier(aContext, "drawable", aName);
	}
	
	/**
	 * Returns null when the context is null or the drawable name is unknown.
	 */
	public static Drawable getDrawable(Context aContext, String aName)
	{
		Drawable aDrawable = null;
		
		if (null != aContext)
		{
			int aId = getIdentifier(aContext, "drawable", aName);
			
			if (0 != aId)
			{
				aDrawable = aContext.getResources().getDrawable(aId);
			}
		}
		
		return aDrawable;
	}
	
	public static int getLayoutIdentifier(Context aContext, String aName)
	{
		return getIdentifier(aContext, "layout", aName);
	}
	
	public static int getStyleIdentifier(Context aContext, String aName)
	{
		return getIdentifier(aContext, "style", aName);
	}
	
	/**
	 * Precedence: guest accounts show the guest string with the id. Otherwise, when the name is
	 * empty, a Facebook id wins over a Google id as the label. In every other case the user's own
	 * name is used. isEmpty is called directly on the name and provider ids.
	 */
	public static String getDisplayName(Context aContext, MOUser aUser)
	{
		String aDName = "";
		
		if (null != aContext && null != aUser)
		{
			String aID = aUser.getID();
			String aName = aUser.getName();
			
			boolean bNameEmpty = aName.isEmpty();
			
			if (aUser.isGuestAccount())
			{
				aDName = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_name_guest", aID);
			}
			else
			{
				String aFBID = aUser.getFacebookID();
				
				if (bNameEmpty && !aFBID.isEmpty())
				{
					aDName = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_name_ta", "Facebook", aID);
				}
				else
				{
					String aGoogleID = aUser.getGoogleID();
					
					if (bNameEmpty && !aGoogleID.isEmpty())
					{
						aDName = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_name_ta", "Google", aID);
					}
					else
					{
						aDName = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_name_ta", aName, aID);
					}
				}
			}
		}
		
		return aDName;
	}
	
	/**
	 * aTitle is accepted but never shown; only aText appears. Cancelling the previous toast stops
	 * messages from queuing. The application context keeps the toast from holding a reference to
	 * an activity.
	 */
	public static void showMessage(Context aContext, String aTitle, String aText)
	{
		if (null != aContext)
		{
			if (null != gToast)
			{
				gToast.cancel();
			}

			gToast = Toast.makeText(aContext.getApplicationContext(), aText, Toast.LENGTH_SHORT);
			gToast.show();
		}
	}
	
	/**
	 * The BS variants treat their arguments as string resource names, so an unknown name shows
	 * empty text.
	 */
	public static void showMessageBS(Context aContext, String aTitle, String aText)
	{
		aTitle = MOUtil.getLocalizedString(aContext, aTitle);
		aText = MOUtil.getLocalizedString(aContext, aText);
		
		showMessage(aContext, aTitle, aText);
	}
	
	/**
	 * The plain variants show aText as given. The title is looked up, but showMessage does not
	 * display it.
	 */
	public static void infoMessage(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_info");
		showMessage(aContext, aTitle, aText);
	}
	
	public static void infoMessageBS(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_info");
		aText = MOUtil.getLocalizedString(aContext, aText);
		showMessage(aContext, aTitle, aText);
	}
	
	/**
	 * aFmt is a string resource name whose text is formatted with aArgs.
	 */
	public static void infoMessageBS(Context aContext, String aFmt, Object... aArgs)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_info");
		String aText = MOUtil.getLocalizedString(aContext, aFmt, aArgs);
		showMessage(aContext, aTitle, aText);
	}

	public static void warningMessage(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_warning");
		showMessage(aContext, aTitle, aText);
	}
	
	public static void warningMessageBS(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_warning");
		aText = MOUtil.getLocalizedString(aContext, aText);
		showMessage(aContext, aTitle, aText);
	}
	
	public static void warningMessageBS(Context aContext, String aFmt, Object... aArgs)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_warning");
		String aText = MOUtil.getLocalizedString(aContext, aFmt, aArgs);
		showMessage(aContext, aTitle, aText);
	}
	
	public static void errorMessage(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_error");
		showMessage(aContext, aTitle, aText);
	}
	
	public static void errorMessageBS(Context aContext, String aText)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_error");
		aText = MOUtil.getLocalizedString(aContext, aText);
		showMessage(aContext, aTitle, aText);
	}
	
	public static void errorMessageBS(Context aContext, String aFmt, Object... aArgs)
	{
		String aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_alert_error");
		String aText = MOUtil.getLocalizedString(aContext, aFmt, aArgs);
		showMessage(aContext, aTitle, aText);
	}
	
	/**
	 * UNSPECIFIED specs let the view report its natural size through getMeasuredWidth and
	 * getMeasuredHeight without any parent limit.
	 */
	public static void measure(View aView)
	{
		if (null != aView)
		{
		    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		    aView.measure(w, h);
		}
	}
	
	/**
	 * Needs an accessible no-argument constructor. It returns null when the class is missing, is
	 * not assignable to aSuperClass (a null aSuperClass skips this check), or cannot be
	 * instantiated; every exception is logged.
	 */
	public static Object newInstance(String aClassName, Class<?> aSuperClass)
	{
		Object aInstance = null;
		
		if (null != aClassName && !aClassName.isEmpty())
		{
			try
			{
				Class<?> aClass = Class.forName(aClassName);
				
				if (null == aSuperClass || aSuperClass.isAssignableFrom(aClass))
				{
					aInstance = aClass.newInstance();
				}
			}
			catch (Exception e)
			{
				MOLog.info("MOUtil.newInstance: " + e.toString());
			}
		}
		
		return aInstance;
	}
	
	public static boolean validName(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			// A letter or underscore followed by at least one word character, so the minimum
			// length is 2: "a1" passes, while "a" and "1a" fail.
			bDone = aStr.matches("^([a-zA-Z_])([\\w_]+)$");
		}
		
		return bDone;
	}
	
	public static boolean validName(String aStr, int aMin, int aMax)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			
			// Both bounds are inclusive; the regex still needs at least two characters.
			if (aMin <= aLength && aMax >= aLength)
			{
				bDone = aStr.matches("^([a-zA-Z_])([\\w_]+)$");
			}
		}
		
		return bDone;
	}
	
	/**
	 * Checks only that the value is non-empty; there is no format rule.
	 */
	public static boolean validUser(String aUser)
	{
		boolean bDone = false;
		
		if (null != aUser && !aUser.isEmpty())
		{
			bDone = true;
		}
		
		return bDone;
	}
	
	public static boolean validUserId(String aID)
	{
		boolean bDone = false;
		
		if (null != aID && !aID.isEmpty())
		{
			bDone = true;
		}
		
		return bDone;
	}
	
	public static boolean validEmail(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			bDone = aStr.matches("^([0-9a-zA-Z_\\-\\.]+)@(([0-9a-zA-Z\\-]+\\.)+[a-zA-Z]{2,4})$");
		}
		
		return bDone;
	}
	
	public static boolean validMD5(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			// Exactly 32 hex characters in either case.
			bDone = (32 == aLength && aStr.matches("^([0-9a-fA-F]+)$"));
		}
		
		return bDone;
	}
	
	public static boolean validPassword(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			// Accepts only 32 hex characters, the same shape digest produces, so a plain-text
			// password fails.
			bDone = (32 == aLength && aStr.matches("^([0-9a-fA-F]+)$"));
		}
		
		return bDone;
	}
	
	public static boolean validPasswordLevel(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			// Checks length only: six or more characters of any kind.
			bDone = (6 <= aLength);
		}
		
		return bDone;
	}
	
	public static boolean validKey(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			bDone = (32 == aLength && aStr.matches("^([0-9a-fA-F]+)$"));
		}
		
		return bDone;
	}
	
	public static boolean validKey(String aStr, int aLength)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			// Because empty strings are rejected first, aLength 0 always gives false.
			bDone = (aLength == aStr.length() && aStr.matches("^([0-9a-fA-F]+)$"));
		}
		
		return bDone;
	}
	
	public static boolean validPhrase(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			int aLength = aStr.length();
			// Exactly 32 ASCII letters or digits.
			bDone = (32 == aLength && aStr.matches("^([0-9a-zA-Z]+)$"));
		}
		
		return bDone;
	}
	
	public static String toHexString(byte[] aBytes)
	{
		StringBuilder aSb = new StringBuilder(aBytes.length * 2);
		
		for (byte aByte : aBytes)
		{
			// The byte is promoted to int before masking, so (aByte & 0xf0) >>> 4 is always 0..15
			// with no sign extension. Example: byte 0x9c gives "9c", and -1 gives "ff".
			aSb.append(HEX_DIGITS[(aByte & 0xf0) >>> 4]);
			aSb.append(HEX_DIGITS[aByte & 0x0f]);
		}
		
		return aSb.toString();
	}
	
	/**
	 * Only ASCII 0–9 count; "", "-1" and non-ASCII digits all give false.
	 */
	public static boolean isDigits(String aStr)
	{
		boolean bDone = false;
		
		if (null != aStr && !aStr.isEmpty())
		{
			char aChar;
			bDone = true;
			
			int aCount = aStr.length();
			
			for (int aIndex = 0; aIndex < aCount; aIndex++)
			{
				aChar = aStr.charAt(aIndex);
				
				if ('0' > aChar || '9' < aChar)
				{
					bDone = false;
					break;
				}
			}
		}
		
		return bDone;
	}
	
	/**
	 * Falls back to aDefault for null, empty, non-numeric or out-of-range input: "-7" gives -7,
	 * while "12a" and "2147483648" give aDefault.
	 */
	public static int intValue(String aStr, int aDefault)
	{
		int aValue = aDefault;
		
		if (null != aStr && !aStr.isEmpty())
		{
			try
			{
				aValue = Integer.parseInt(aStr);
			}
			catch (NumberFormatException e)
			{
				
			}
		}
		
		return aValue;
	}
	
	@SuppressLint("SimpleDateFormat") public static String formatTime(long aTime)
	{
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. aTime
		// is milliseconds since the epoch, printed in GMT on a 24-hour clock.
		SimpleDateFormat aFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		aFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return aFmt.format(new Date(aTime));
	}
}
