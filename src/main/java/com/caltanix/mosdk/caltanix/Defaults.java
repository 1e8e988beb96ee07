/*
 * Keeps the SDK's settings in one private SharedPreferences file: language, terms agreement, app
 * info, a user list string, the last user and an order id. Each setter opens the file and saves
 * its values with apply(), which updates the in-memory copy at once and writes to disk in the
 * background. Getters return "" instead of null, and setters store a null argument as "", so an
 * unset key and a cleared key read the same. convert moves accounts from an older preferences file
 * into the plugin's user list and then empties that file.
 */
package com.caltanix.mosdk.caltanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltanix.mosdk.MOUser;

public class Defaults {
  private static final String MOSDK_NAME = "mosdk";
  
  private static final String MOSDK_APP_NAME = "mosdk.app.name";
  private static final String MOSDK_APP_KEY = "mosdk.app.key";
  private static final String MOSDK_APP_SECRET = "mosdk.app.secret";
  private static final String MOSDK_APP_URI = "mosdk.app.uri";
  
  private static final String MOSDK_LANGUAGE = "mosdk.language";
  private static final String MOSDK_TERMS_AGREED = "mosdk.terms.agreed";
  private static final String MOSDK_USER_LIST = "mosdk.user.list";
  private static final String MOSDK_USER_LAST = "mosdk.user.last";
  
  private static final String MOSDK_ORDER_ID = "mosdk.order.id";
  
  Defaults() {}
  
  public static void convert(Context aContext) {
    // Legacy store from "caltanix_accounts": three parallel comma-separated lists of ids, names and
    // tokens.
    SharedPreferences aPreferences = aContext.getSharedPreferences("caltanix_accounts", Context.MODE_PRIVATE);
    // convert to user list
    String aUIDs, aUsers, aTokens;
    // An empty id list means there is nothing to migrate. This includes a second call, because the
    // legacy file is cleared at the end of the first one.
    aUIDs = aPreferences.getString("account_uid", "");
    if((null == aUIDs) || aUIDs.isEmpty())
      return;
    aUsers = aPreferences.getString("account_user", "");
    aTokens = aPreferences.getString("account_token", "");
    Log.d("MOSDK", "ACC: " + aUIDs + "/" + aUsers);
    // Entries are matched by position, so the name and token lists must have at least as many
    // items as the id list; the limit -1 keeps trailing empty names and tokens, for example "a,b,"
    // gives three entries.
    String[] aUids = aUIDs.split(",");
    String[] aUnames = aUsers.split(",", -1);
    String[] aUtoks = aTokens.split(",", -1);
    Plugin aAppin = Plugin.instance();
    MOUser aUser;
    String aID, aName, aToken;
    // Each id, paired by index with its name and token, becomes a MOUser added through the plugin
    // singleton. The same three flags are used for every migrated user.
    for(int aIndex = 0; aIndex < aUids.length; aIndex++) {
      aID = aUids[aIndex];
      aName = aUnames[aIndex];
      aToken = aUtoks[aIndex];
      aUser = new MOUser(aID, aName, aToken);
      aAppin.addUser(aContext, aUser, false, true, true);
    }
    SharedPreferences.Editor aEditor = aPreferences.edit();
    // The whole legacy file is wiped, not just the three keys. A later convert therefore stops at
    // the empty-id check and does not add the same users twice.
    aEditor.clear();
    aEditor.apply();
  }
  
  public static void setLanguage(Context aContext, String aLang) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    // A null language is saved as "", so getLanguage cannot tell a cleared value from one that was
    // never set.
    aEditor.putString(MOSDK_LANGUAGE, null == aLang ? "" : aLang);
    aEditor.apply();
  }
  
  public static String getLanguage(Context aContext) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    String aStr = aPreferences.getString(MOSDK_LANGUAGE, "");
    // The extra null check means callers always get a non-null string, with "" meaning no
    // language.
    return (null == aStr || aStr.isEmpty() ? "" : aStr);
  }
  
  public static void setTermsAgreed(Context aContext, boolean aAgreed) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    aEditor.putBoolean(MOSDK_TERMS_AGREED, aAgreed);
    aEditor.apply();
  }
  
  public static boolean getTermsAgreed(Context aContext) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    // Stays false until setTermsAgreed(true) has been called at least once.
    return aPreferences.getBoolean(MOSDK_TERMS_AGREED, false);
  }
  
  /**
   * Name and key are both checked before returning. For example, name "Game" with key "" gives
   * false, and nothing is written. Secret and URI are optional and are stored as "" when null.
   */
  public static boolean setAppInfo(Context aContext, String aName, String aKey, String aSecret, String aURI, int aOrientation) {
    boolean rc = true;
    if((null == aName) || aName.isEmpty()) {
      rc = false;
    }
    if((null == aKey) || aKey.isEmpty()) {
      rc = false;
    }
    if(!rc)
      return rc;
    if(null == aSecret)
      aSecret = "";
    if(null == aURI)
      aURI = "";
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    aEditor.putString(MOSDK_APP_NAME, aName);
    aEditor.putString(MOSDK_APP_KEY, aKey);
    aEditor.putString(MOSDK_APP_SECRET, aSecret);
    aEditor.putString(MOSDK_APP_URI, aURI);
    // All four keys go through one editor, so they are applied together.
    aEditor.apply();
    rc = true;
    return rc;
  }

  public static void setUserList(Context aContext, String aList) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    // The list is stored as an opaque string, and its format is up to the caller. Null becomes "".
    aEditor.putString(MOSDK_USER_LIST, null == aList ? "" : aList);
    aEditor.apply();
  }
  
  public static String getUserList(Context aContext) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    String aStr = aPreferences.getString(MOSDK_USER_LIST, "");
    return (null == aStr || aStr.isEmpty()) ? "" : aStr;
  }
  
  public static void clearUserList(Context aContext) {
    // Writes "" rather than removing the key. getUserList returns "" in both cases.
    setUserList(aContext, "");
  }
  
  public static void setLastUser(Context aContext, String aUser) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    // A null user is stored as "", which getLastUser then returns.
    aEditor.putString(MOSDK_USER_LAST, null == aUser ? "" : aUser);
    aEditor.apply();
  }
  
  public static String getLastUser(Context aContext) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    String aStr = aPreferences.getString(MOSDK_USER_LAST, "");
    return (null == aStr || aStr.isEmpty()) ? "" : aStr;
  }
  
  public void setOrderID(Context aContext, String aID) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor aEditor = aPreferences.edit();
    // Passing null or "" clears the order id as far as hasOrderID is concerned.
    aEditor.putString(MOSDK_ORDER_ID, null == aID ? "" : aID);
    aEditor.apply();
  }
  
  public static String getOrderID(Context aContext) {
    SharedPreferences aPreferences = aContext.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
    String aStr = aPreferences.getString(MOSDK_ORDER_ID, "");
    return (null == aStr || aStr.isEmpty()) ? "" : aStr;
  }
  
  public static boolean hasOrderID(Context aContext) {
    String aStr = Defaults.getOrderID(aContext);
    // True only when a non-empty id is stored. getOrderID never returns null, so isEmpty is safe
    // here.
    return !aStr.isEmpty();
  }
}
