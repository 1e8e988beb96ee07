/*
 * Account login and in-app payment plugin for the MO SDK platform. pluginInit reads the app
 * settings, and init then registers this object as platform event listener, activity-state
 * listener, slot listener and billing listener. Platform events enter through eventTriggered and
 * start login, logout, user-center, product, purchase or payment-list work. Each network request
 * runs on a new thread, which posts its result map through MOPlatform.slotMessage to a slot id;
 * slotHandled routes that map to the matching on... handler. The handlers update the cached
 * account list (mUsers and mUser, persisted through Defaults) or move the purchase along. A
 * purchase keeps mPurchasing, mActivity and mOrder across purchase, createOrder, billing.purchase,
 * completeOrder and choSuccess.
 */
package com.caltanix.mosdk.caltanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOLogoPlace;
import com.caltanix.mosdk.MOLogoutListener;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.ui.AccountForm;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.PaymentListForm;
import com.caltanix.mosdk.caltanix.ui.TermsForm;
import com.caltanix.mosdk.caltanix.ui.UsersForm;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One object acts as plugin, event listener, slot listener, billing state listener, trade listener
 * and activity state listener at once. Each construction overwrites gInstance, so instance()
 * returns the most recently built Plugin.
 */
public class Plugin implements MOConstants,
                                MOPlugin,
                                MOEventListener,
                                MOSlotListener,
                                MOBilling.StateListener,
                                MOTradeListener,
                                MOActivity.StateListener {

  /**
   * Values of the "case" intent extra that onCreate reads to choose the first form of an
   * MOActivity. CASE_PAYMENT_LIST also needs mArgs, which paymentlist fills before it starts the
   * activity.
   */
  public static final String CASE_PAYMENT_LIST = "case.payment.list";
  public static final String CASE_USER_CENTER = "case.user.center";
  public static final String CASE_USER_LOGIN = "case.user.login";
  public static final String CASE_USER_TERMS = "case.user.terms";
  /**
   * A bit in MOUser modifiers. onGuest tests it and sets it after showing the guest warning, and
   * saveUsers persists it in field 10 of the stored line.
   */
  public static final int MOUSER_M_GUEST_RISKS_SHOWED = 1;
  /**
   * Slot ids that the worker threads use to hand service results back. init registers the ids that
   * slotHandled routes, and pluginDestory unregisters them.
   */
  public static final String SLOT_APPIN_BIND = "slot.appin.bind";
  public static final String SLOT_APPIN_CHO = "slot.appin.cho";
  public static final String SLOT_APPIN_CO = "slot.appin.co";
  public static final String SLOT_APPIN_FACEBOOK = "slot.appin.facebook";
  public static final String SLOT_APPIN_GOOGLE = "slot.appin.google";
  public static final String SLOT_APPIN_GUEST = "slot.appin.guest";
  public static final String SLOT_APPIN_JOIN = "slot.appin.join";
  public static final String SLOT_APPIN_LOGIN = "slot.appin.login";
  public static final String SLOT_APPIN_RP = "slot.appin.rp";
  public static final String SLOT_APPIN_TIMER = "slot.appin.timer";
  public static final String SLOT_APPIN_TOKEN = "slot.appin.token";

  /**
   * Written only by the constructor. The worker thread in paymentlist reaches mArgs through it.
   */
  private static Plugin gInstance;

  public static Plugin instance() {
    // Null until a Plugin has been constructed.
    return gInstance;
  }

  //==============================[MOPlugin]

  @Override
  public String pluginId() {
    // Also used as the view tag by which showUserCenterLogo finds its floating button again.
    return "com.caltanix.mosdk.caltanix.Plugin";
  }

  @Override
  public String pluginName() {
    return "Caltanix Services";
  }

  @Override
  public String pluginVersion() {
    return "1.0.10001";
  }

  @Override
  public String pluginInVersion() {
    return "1.0.10010";
  }

  @Override
  public boolean pluginInit(Context aContext) {
    // Returns false, with mInited still clear, when the context or any of the three required
    // platform values is bad, so a later call runs the full checks again.
    boolean rc = false;

    // A repeated call reports success without calling init again, so listeners and slots are not
    // registered twice.
    if (mInited) {
      MOLog.info("Appin: re-inited");

      rc = true;
    } else if (null == aContext) {
      MOLog.info("Appin: invalid context");
    } else {
      MOPlatform platform = MOPlatform.instance();
      String aStr = null;
      String aAppName = null;
      String aAppKey = null;
      int aModifiers = 0;

      aStr = platform.getValue("mosdk_app_name");

      if ((null == aStr) || (aStr.isEmpty())) {
        MOLog.info("Appin: invalid app name");
        return rc;
      }

      aAppName = aStr;

      aStr = platform.getValue("mosdk_app_key");

      if ((null == aStr) || (aStr.isEmpty())) {
        MOLog.info("Appin: invalid app key");
        return rc;
      }

      aAppKey = aStr;

      aStr = platform.getValue("mosdk_app_screen_modifiers");

      if ((null == aStr) || (aStr.isEmpty())) {
        MOLog.info("Appin: invalid screen modifiers");
        return rc;
      }

      // A value that fails MOUtil.isDigits stops initialisation here, before MOUtil.intValue is
      // reached.
      if (!MOUtil.isDigits(aStr)) {
        MOLog.info("Appin: invalid screen modifiers");
        return rc;
      }

      aModifiers = MOUtil.intValue(aStr, 0);
      aStr = platform.getValue("mosdk_mo_icon_visiable");
      // Only the exact string "N" hides the icon. Null, empty or any other value leaves it
      // visible.
      moIconVisiable = "N".equals(aStr)?false:true;
      mService.setAppInfo(aAppName, aAppKey);
      // After a successful init both are empty strings. login passes them on to
      // Defaults.setAppInfo.
      mKey = "";
      mURL = "";
      mScreenModifiers = aModifiers;
      // mInited is set before init() runs, and pluginInit returns whatever init() returns.
      mInited = true;

      MOLog.info("Appin: inited");

      rc = init();
    }

    return rc;
  }

  @Override
  public void pluginOnDestroy(Context aContext) {
  }

  @Override
  public void pluginDestory() {
    // Reverses init: clears the default billing's listeners, unregisters the slots and removes the
    // activity and platform listeners. mInited goes false, so the next pluginInit repeats the
    // whole setup. mLoaded and the cached users are kept.
    MOPlatform aPlatform = MOPlatform.instance();

    MOBilling aBilling = aPlatform.getBilling();

    if (null == aBilling) {
      MOLog.info("Caltanix.init: invalid billing");
    } else {
      aBilling.setStateListener(null);
      aBilling.setTradeListener(null);
    }
    mInited = false;

    aPlatform.slotUnregister(SLOT_APPIN_CHO);
    aPlatform.slotUnregister(SLOT_APPIN_CO);
    aPlatform.slotUnregister(SLOT_APPIN_RP);
    aPlatform.slotUnregister(SLOT_APPIN_TOKEN);
    aPlatform.slotUnregister(SLOT_APPIN_GOOGLE);
    aPlatform.slotUnregister(SLOT_APPIN_FACEBOOK);
    aPlatform.slotUnregister(SLOT_APPIN_GUEST);
    aPlatform.slotUnregister(SLOT_APPIN_LOGIN);
    aPlatform.slotUnregister(SLOT_APPIN_BIND);
    aPlatform.slotUnregister(SLOT_APPIN_JOIN);


    MOActivity.removeListener(this);

    aPlatform.removeListener(this);
  }

  @Override
  public boolean pluginActived(Context aContext) {
    return false;
  }

  @Override
  public boolean pluginInactived(Context aContext) {
    return false;
  }

  @Override
  public boolean pluginActivityResult(Activity aActivity, int aRequestCode,
      int aResultCode, Intent aData) {
    return false;
  }

  @Override
  public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
    return false;
  }

  //==============================[MOEventListener]

  @Override
  public boolean eventTriggered(MOEvent aEvent) {
    // Dispatches platform events by name. It returns true for every name listed here, even when
    // the chosen handler then rejects bad arguments, and false for any other name.
    boolean rc = true;
    String aName = aEvent.getName();

    switch (aName) {
      case "event.platform.login":
        login(aEvent);
        break;
      case "event.platform.logout":
        logout(aEvent);
        break;
      case "event.platform.user":
        // Answers the query by storing the current user, which may be null, in the event itself.
        aEvent.put("arg.user", mUser);
        break;
      case "event.platform.uc.logo":
        showUserCenterLogo(aEvent);
        break;
      case "event.platform.uc":
        showUserCenter(aEvent);
        break;

      case "event.platform.products":
        requestProducts(aEvent);
        break;
      case "event.platform.purcharse":
        purchase(aEvent);
        break;
      case "event.platform.paymentlist":
        paymentlist(aEvent);
        break;

      default:
        rc = false;
        break;
    }

    return rc;
  }

  //==============================[MOSlotListener]

  @Override
  public void slotHandled(String aId, Map<String, Object> aArgs) {
    // Receives the maps posted by the worker threads through slotMessage and routes them by slot
    // id. Ids not listed here are ignored.
    switch (aId) {
      case SLOT_APPIN_CO:
        onCreateOrder(aArgs);
        break;
      case SLOT_APPIN_RP:
        onRequestProducts(aArgs);
        break;
      case SLOT_APPIN_BIND:
        onBind(aArgs);
        break;
      case SLOT_APPIN_JOIN:
        onJoin(aArgs);
        break;
      case SLOT_APPIN_FACEBOOK:
        onFacebook(aArgs);
        break;
      case SLOT_APPIN_GOOGLE:
        onGoogle(aArgs);
        break;
      case SLOT_APPIN_CHO:
        onCompleteOrder(aArgs);
        break;
      case SLOT_APPIN_GUEST:
        onGuest(aArgs);
        break;
      case SLOT_APPIN_LOGIN:
        onLogin(aArgs);
        break;
      case SLOT_APPIN_TOKEN:
        onToken(aArgs);
        break;
    }
  }

  //==============================[MOBilling.StateListener]

  @Override
  public void startRequestProducts(MOBilling aBilling) {
  }

  @Override
  public void endRequestingProducts(MOBilling aBilling) {
  }

  @Override
  public void startBuyProduct(MOBilling aBilling) {
    // Fires event.platform.billing.start with the order id, product and activity that purchase
    // recorded. mOrder is set whenever mPurchasing is true, because purchase sets both together
    // and every path that clears one clears the other.
    if (!mPurchasing) {
      MOLog.error("Caltanix.startBuyProduct: is not purchasing");
    } else {
      Activity aActivity = mActivity;
      MOOrder aOrder = mOrder;
      String aId = aOrder.getID();
      MOProduct aProduct = aOrder.getProduct();
      MOPlatform aPlatform = MOPlatform.instance();
      MOEvent aEvent = new MOEvent(this, "event.platform.billing.start");

      aEvent.put("arg.channel", aBilling.billingChannel());
      aEvent.put("arg.order", aId);
      aEvent.put("arg.product", aProduct);
      aEvent.put("arg.context", aActivity);

      aPlatform.trigger(aEvent);
    }
  }

  @Override
  public void endBuyProduct(MOBilling aBilling) {
  }

  @Override
  public void startConsume(MOBilling aBilling) {
  }

  @Override
  public void endConsume(MOBilling aBilling) {
  }

  //==============================[MOTradeListener]

  @Override
  public void requestProductsSuccess(MOProduct[] aProducts) {
    // Like the consume callbacks below, this forwards the billing's result to the platform trade
    // listener. If there is no listener, the result is only logged.
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.requestProductsSuccess: invalid trade listener");
    } else {
      aListener.requestProductsSuccess(aProducts);
    }
  }

  @Override
  public void requestProductsFailure(MOError aError) {
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.requestProductsFailure: invalid trade listener");
    } else {
      aListener.requestProductsFailure(aError);
    }
  }

  @Override
  public void buyProductSuccess(Map<String, Object> aArgs) {
    // A finished store purchase is not forwarded at once. The billing's map goes to the server
    // through completeOrder, and the trade listener hears of success only later, in choSuccess.
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.buyProductSuccess: invalid trade listener");
    } else {
      MOBilling aBilling = aPlatform.getBilling();
      if (null == aBilling) {
        MOLog.info("Caltanix.buyProductSuccess: invalid billing");
        MOError aError = new MOError(100102, "Invalid billing");
        aListener.buyProductFailure(aError);
      } else {
        completeOrder(aBilling, aArgs);
      }
    }
  }

  @Override
  public void buyProductFailure(MOError aError) {
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    // The purchase state is cleared before notifying, so a new purchase can start even when no
    // trade listener is registered.
    mPurchasing = false;
    mActivity = null;
    mOrder = null;
    if (null == aListener) {
      MOLog.error("Caltanix.buyProductFailure: invalid trade listener");
    } else {
      aListener.buyProductFailure(aError);
    }
  }

  @Override
  public void consumeSuccess(Map<String, Object> aArgs) {
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.consumeSuccess: invalid trade listener");
    } else {
      aListener.consumeSuccess(aArgs);
    }
  }

  @Override
  public void consumeFailure(MOError aError) {
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.consumeFailure: invalid trade listener");
    } else {
      aListener.consumeFailure(aError);
    }
  }

  //==============================[MOActivity.StateListener]

  @Override
  public boolean onCreate(MOActivity aActivity, Bundle savedInstanceState) {
    // Picks the first form from the "case" extra. It returns false for a missing, empty or
    // unlisted case and true for every listed one.
    boolean rc = false;
    String aType = aActivity.getIntent().getStringExtra("case");

    if ((null == aType) || (aType.isEmpty())) {
      MOLog.info("Caltanix.onCreate: invalid type");
      return rc;
    }

    MOLog.info("Caltanix.onCreate: " + aType);

    switch (aType) {
      case CASE_USER_TERMS: {
        aActivity.state(TermsForm.class);
        rc = true;
        break;
      }
      case CASE_USER_LOGIN: {
        caseUseLogin(aActivity);
        rc = true;
        break;
      }
      case CASE_USER_CENTER: {
        MOPlatform aPlatform = MOPlatform.instance();
        MOUser aUser = aPlatform.getUser();

        // With no platform user, the activity still counts as handled but no form is set.
        if (null == aUser) {
          MOLog.info("MOActivity.onCreate: invalid user");
          rc = true;
          break;
        }

        HashMap<String, Object> aArgs = new HashMap<String, Object>();

        aArgs.put("arg.user", aUser);
        aActivity.state(AccountForm.class, aArgs);
        rc = true;
        break;
      }
      case CASE_PAYMENT_LIST: {
        // mArgs is shared state. Another payment-list request clears and refills it on its worker
        // thread, so the form gets whatever was there when this ran.
        aActivity.state(PaymentListForm.class, mArgs);
        rc = true;
        break;
      }
    }

    return rc;
  }

  public void caseUseLogin(MOActivity aActivity) {
    // The count comes from mUsers, which the login event loads first. For example, with 2 cached
    // accounts UsersForm opens with arg.auto true, and with 0 the plain LoginForm opens.
    int aCount = getUsersCount();

    if (aCount > 0) {
      HashMap<String, Object> aArgs = new HashMap<String, Object>();

      aArgs.put("arg.auto", true);

      aActivity.state(UsersForm.class, aArgs);
    } else {
      aActivity.state(LoginForm.class);
    }
  }

  @Override
  public void onDestroy(MOActivity aActivity) {
  }

  @Override
  public void onPause(MOActivity aActivity) {
  }

  @Override
  public void onResume(MOActivity aActivity) {
  }

  @Override
  public void onConfigurationChanged(MOActivity aActivity,
      Configuration aConfig) {
  }

  @Override
  public boolean onActivityResult(MOActivity aActivity, int aRequestCode,
         int aResultCode, Intent aData) {
    // Hands the result to MOPlatform and returns its answer, so providers registered with the
    // platform can see results for this activity.
    MOPlatform aPlatform = MOPlatform.instance();

    return aPlatform.onActivityResult(aActivity, aRequestCode, aResultCode,
        aData);
  }

  @Override
  public boolean onNewIntent(MOActivity aActivity, Intent aIntent) {
    return false;
  }

  /**
   * True from a successful pluginInit until pluginDestory.
   */
  private boolean mInited;

  /**
   * Set by the first login event, so Defaults.setAppInfo and loadUsers run once per Plugin object.
   * Later logins reuse the mUsers already in memory.
   */
  private boolean mLoaded;

  /**
   * Guards the single purchase in flight. It is set together with mActivity and mOrder in purchase
   * and cleared together with them by buyProductFailure, coFailure, choFailure and choSuccess.
   */
  private boolean mPurchasing;

  /**
   * The activity that started the current purchase. It is used for error messages in onCreateOrder
   * and onCompleteOrder and is passed to billing.purchase in coSuccess.
   */
  private Activity mActivity;

  private MOOrder mOrder;

  /**
   * Its request methods return a result code synchronously, so each request here runs on its own
   * new Thread.
   */
  private Service mService;

  private String mKey;

  private String mURL;

  private int mScreenModifiers;

  private boolean moIconVisiable;

  /**
   * Cached accounts in display order, with index 0 shown first. The login handlers check its size
   * against getUsersLimit, and saveUsers writes it in this order.
   */
  private Vector<MOUser> mUsers;

  /**
   * The current account. saveUsers stores its id as the last user, so loadUsers can select it
   * again.
   */
  private MOUser mUser;

  /**
   * A single instance reused by addUser, which sets its mTop and mResult just before each sort.
   */
  private MOComparator mComparator;

  /**
   * Sent with every product request and replaced by the server's "modified" value after each
   * successful one.
   */
  private String mModified;

  private Vector<MOProduct> mProducts;

  /**
   * Arguments for PaymentListForm. The paymentlist thread fills them and onCreate reads them.
   */
  private HashMap<String, Object> mArgs;

  public Plugin() {
    // Nothing is registered with the platform here. That happens only in init, through pluginInit.
    gInstance = this;

    Service aSvc = new Service();

    aSvc.set("graph.sdk.example", 80, "pay.sdk.example", 80);
    mService = aSvc;
    mUsers = new Vector<MOUser>();
    mComparator = new MOComparator();
    mModified = "2000-01-01 00:00:00";
    mProducts = new Vector<MOProduct>();
    mArgs = new HashMap<String, Object>();
  }

  public int getUsersLimit() {
    // The login handlers refuse an account once mUsers holds this many. onJoin applies the check
    // to every join; the others apply it only to ids not already cached.
    return 5;
  }

  /**
   * Rebuilds mUsers and mUser from the stored list. An empty or missing list clears the cached
   * users, and mUser becomes null. A non-empty list replaces whatever mUsers held, among them the
   * legacy accounts that convert has just added and saved into that list.
   */
  public void loadUsers(Context aContext) {
    Defaults.convert(aContext);

    String aList = Defaults.getUserList(aContext);
    String aLast = Defaults.getLastUser(aContext);
    Vector<MOUser> aUsers = mUsers;
    MOUser aUser = null;

    if ((null == aList) || aList.isEmpty()) {
      aUsers.clear();
    } else {
      String[] aArray = aList.split("\n");
      String[] aFields = null;

      aUsers.clear();

      for (String aLine : aArray) {
        if ((null == aLine) || aLine.isEmpty())
          continue;

        // The limit of 20 keeps trailing empty fields that split would otherwise drop. A saveUsers
        // line has 19 tabs; without the limit it would split into 11 fields and be skipped, but
        // with it the split gives exactly 20. Lines with any other field count are ignored.
        aFields = aLine.split("\t", 20);

        if (20 == aFields.length) {
          String aID = aFields[0];
          String aStr = aFields[10];
          int aModifiers = 0;

          // An empty or non-numeric modifiers field becomes 0, so the account loads with no bits
          // set. For example, the guest warning would then show again for it.
          if ((null != aStr) && !aStr.isEmpty()) {
            try {
              aModifiers = Integer.parseInt(aStr);
            } catch (NumberFormatException e) {
              aModifiers = 0;
            }
          }

          MOUser aEle = new MOUser(aID, aFields[1], aFields[2], aFields[3],
              "Y".equals(aFields[4]), aFields[5], aFields[6], aModifiers);

          aUsers.addElement(aEle);

          // If no line matches the stored last id, mUser ends up null. If an id appears on several
          // lines, the later line is selected.
          if (aID.equals(aLast)) {
            aUser = aEle;
          }
        }
      }
    }

    mUser = aUser;

    MOLog.info("loadUsers " + aUsers.size());
  }

  /**
   * Writes mUsers as newline-separated lines in list order, then stores mUser's id as the last
   * user, or "" when there is none. This lets loadUsers rebuild both the order and the selection.
   */
  public void saveUsers(Context aContext) {
    Vector<MOUser> aUsers = mUsers;
    StringBuilder aSb = new StringBuilder();
    int aCount = aUsers.size();

    for (int aIndex = 0; aIndex < aCount; ++aIndex) {
      MOUser aUser = aUsers.elementAt(aIndex);

      if (aSb.length() > 0) {
        aSb.append('\n');
      }

      // 20 tab-separated fields per user, modifiers at index 10 (see loadUsers)
      aSb.append(aUser.getID()).append('\t');
      aSb.append(aUser.getName()).append('\t');
      aSb.append(aUser.getToken()).append('\t');
      aSb.append(aUser.getDevice()).append('\t');
      // Only the letter Y is read back as a guest by loadUsers; everything else loads as a
      // non-guest.
      aSb.append(aUser.isGuestAccount() ? 'Y' : 'N').append('\t');
      aSb.append(aUser.getFacebookID()).append('\t');
      aSb.append(aUser.getGoogleID()).append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append(aUser.getModifiers()).append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
      aSb.append('\t');
    }

    Defaults.setUserList(aContext, aSb.toString());

    MOUser aUser = mUser;
    String aLast = "";

    if (null != aUser) {
      aLast = aUser.getID();
    }

    Defaults.setLastUser(aContext, aLast);

    MOLog.info("saveUsers " + aUsers.size());
  }

  public void clearUsers(Context aContext) {
    // Empties both the cache and the stored list but leaves mUser and the stored last-user id
    // unchanged.
    mUsers.clear();
    Defaults.clearUserList(aContext);
  }

  public MOUser addUser(Context aContext, String aUID, String aName,
      String aToken, boolean aAutoSet, boolean aAutoSave, boolean aTop) {
    // These convenience overloads build an MOUser and delegate to the main addUser below.
    MOUser aUser = new MOUser(aUID, aName, aToken);

    return addUser(aContext, aUser, aAutoSet, aAutoSave, aTop);
  }

  public MOUser addUser(Context aContext, String aUID, String aName,
                        String aToken, String aDevice,
                        boolean aIsGuest, String aFacebook, String aGoogle,
                        int aModifiers,
                        boolean aAutoSet, boolean aAutoSave, boolean aTop) {
    MOUser aUser = new MOUser(aUID, aName, aToken, aDevice, aIsGuest, aFacebook, aGoogle, aModifiers);

    return addUser(aContext, aUser, aAutoSet, aAutoSave, aTop);
  }

  public MOUser addUser(Context aContext, MOUser aUser, boolean aAutoSet,
      boolean aAutoSave, boolean aTop) {
    // Matches aUser by id. A match is replaced in place, or moved to index 0 when aTop is set. A
    // new id is inserted at index 0 only when aTop is set; otherwise it is not stored but is still
    // returned. The method returns null only for a null user.
    MOUser aResult = null;

    if (null != aUser) {
      String aUID = aUser.getID();
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();
      boolean aSort = false;

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aEle = aUsers.elementAt(aIndex);

        if (aUID.equals(aEle.getID())) {
          // A replacement keeps the stored modifier bits, so flags such as
          // MOUSER_M_GUEST_RISKS_SHOWED survive a fresh login.
          aUser.setModifiers(aEle.getModifiers());

          // The sort check looks at the entry at index 0 before the move and needs more than 2
          // entries. For example, with [guest, A, B] and B re-added on top, the first entry is a
          // guest, so [B, guest, A] is sorted with B pinned and stays [B, guest, A].
          if (aTop) {
            if (aCount > 2) {
              MOUser aFirst = aUsers.elementAt(0);

              aSort = aFirst.isGuestAccount() || aFirst.isQuickAccount();
            }

            aUsers.removeElementAt(aIndex);
            aUsers.insertElementAt(aUser, 0);
          } else {
            // Inserting before removing swaps the object at the same index without shifting any
            // other entry.
            aUsers.insertElementAt(aUser, aIndex);
            aUsers.removeElementAt(aIndex + 1);
          }

          aResult = aUser;
          break;
        }
      }

      if (null == aResult) {
        aResult = aUser;

        if (aTop) {
          // For a new user the threshold is aCount > 1, because the list grows by one when the
          // user is inserted.
          if (aCount > 1) {
            MOUser aFirst = aUsers.elementAt(0);

            aSort = aFirst.isGuestAccount() || aFirst.isQuickAccount();
          }

          aUsers.insertElementAt(aResult, 0);
        }
      }

      if (aSort) {
        MOComparator aCom = mComparator;

        aCom.mTop = aTop;
        aCom.mResult = aResult;
        // Collections.sort is stable, so users the comparator treats as equal keep their current
        // relative order.
        Collections.sort(aUsers, mComparator);
      }

      if (aAutoSet) {
        mUser = aResult;
      }

      if (aAutoSave) {
        saveUsers(aContext);
      }
    }

    return aResult;
  }

  public boolean removeUser(String aUID) {
    // Removes only the first entry with this id. mUser is not changed and nothing is persisted
    // until saveUsers runs.
    boolean rc = false;

    if ((null != aUID) && !aUID.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aUID.equals(aUser.getID())) {
          aUsers.removeElementAt(aIndex);
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  public boolean removeUserByName(String aName) {
    // Same as removeUser but matches the display name. Only the first match is removed.
    boolean rc = false;

    if ((null != aName) && !aName.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aName.equals(aUser.getName())) {
          aUsers.removeElementAt(aIndex);
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  public boolean hasUser(String aUID) {
    // A null or empty id returns false without scanning the list.
    boolean rc = false;

    if ((null != aUID) && !aUID.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aUID.equals(aUser.getID())) {
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  public boolean hasUserByName(String aName) {
    boolean rc = false;

    if ((null != aName) && !aName.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aName.equals(aUser.getName())) {
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  public int getUsersCount() {
    return mUsers.size();
  }

  public MOUser getUserAt(int aIndex) {
    // Any index outside the list, negative ones included, returns null instead of throwing.
    MOUser user = null;

    if (aIndex >= 0) {
      Vector<MOUser> aList = mUsers;

      if (aIndex < aList.size()) {
        user = aList.elementAt(aIndex);
      }
    }

    return user;
  }

  public MOUser getUser(String aUID) {
    // Linear search that returns the first entry with this id, or null.
    MOUser aResult = null;

    if ((null != aUID) && !aUID.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aUID.equals(aUser.getID())) {
          aResult = aUser;
          break;
        }
      }
    }

    return aResult;
  }

  public void setUser(MOUser aUser) {
    // Sets the current user without checking that it is in mUsers.
    mUser = aUser;
  }

  public boolean setUser(String aUID) {
    // Returns false and keeps the current user when the id is not cached.
    boolean rc = false;

    if ((null != aUID) && !aUID.isEmpty()) {
      Vector<MOUser> aUsers = mUsers;
      int aCount = aUsers.size();

      for (int aIndex = 0; aIndex < aCount; ++aIndex) {
        MOUser aUser = aUsers.elementAt(aIndex);

        if (aUID.equals(aUser.getID())) {
          mUser = aUser;
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  public MOUser getUser() {
    return mUser;
  }

  public boolean isUserSet() {
    return null != mUser;
  }

  public String getKey() {
    return mKey;
  }

  public String getURL() {
    return mURL;
  }

  public int getScreenModifiers() {
    return mScreenModifiers;
  }

  public boolean isMOIconVisible() {
    return moIconVisiable;
  }

  public void initAuths(MOActivity aActivity, MOAuthListener aListener) {
    // A null listener does nothing. For each auth id in order, the listener is attached and
    // uninitialised providers are initialised with the activity under all three context keys. The
    // first failing authInit stops the loop, so providers after it get neither the listener nor
    // initialisation.
    if (null == aListener) {
      return;
    }

    MOPlatform aPlatform = MOPlatform.instance();
    String[] aIds = aPlatform.getAuthIds();

    if (null != aIds) {
      HashMap<String, Object> aParams = new HashMap<String, Object>();

      aParams.put("arg.fragment.activity", aActivity);
      aParams.put("arg.activity", aActivity);
      aParams.put("arg.context", aActivity);

      MOAuth aAuth = null;

      for (String aId : aIds) {
        aAuth = aPlatform.getAuth(aId);
        aAuth.setAuthListener(aListener);

        if (!aAuth.authInited()) {
          if (!aAuth.authInit(aParams)) {
            break;
          }
        }
      }
    }
  }

  public void destoryAuths() {
    // Destroys each initialised provider and detaches the listener from every provider the
    // platform lists.
    MOPlatform aPlatform = MOPlatform.instance();
    String[] aIds = aPlatform.getAuthIds();

    if (null != aIds) {
      HashMap<String, Object> aParams = new HashMap<String, Object>();

      aParams.put("arg.fragment.activity", this);
      aParams.put("arg.activity", this);
      aParams.put("arg.context", this);

      MOAuth aAuth = null;

      for (String aId : aIds) {
        aAuth = aPlatform.getAuth(aId);

        if (aAuth.authInited()) {
          aAuth.authDestroy();
        }

        aAuth.setAuthListener(null);
      }
    }
  }

  public void welcomeBack(MOUser aUser) {

  }

  public void googleLogin() {
  }

  public void googleLogout() {
  }

  public void cancelLogin() {
    // Tells the platform's login listener that login was cancelled. If there is none, it only
    // logs.
    MOLog.info("Login cancelled");

    MOPlatform aPlatform = MOPlatform.instance();
    MOLoginListener aListener = aPlatform.getLoginListener();

    if (null != aListener) {
      aListener.loginCancelled();
    } else {
      MOLog.info("cancelLogin.cancelLogin: invalid listener");
    }
  }

  public void join(MOActivity aActivity, String aName, String aPassword,
      String aEmail) {
    // The loading indicator shows before the request thread starts; onJoin hides it once the
    // result arrives on SLOT_APPIN_JOIN.
    aActivity.showLoading("");

    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        // onJoin reads user.id, user.name and user.token, or code and message on 500200, from this
        // same map after the service has filled it.
        int aReturn = aSvc.join(aMap, aName, aPassword, aEmail);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_JOIN, aMap);
      }
    }.start();
  }

  public void bind(MOActivity aActivity, String aUid, String aName,
      String aPassword, String aEmail) {
    // Same pattern as join: onBind later reads the account ids, including user.facebook and
    // user.google, from the map posted to SLOT_APPIN_BIND.
    aActivity.showLoading("");
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.bind(aMap, aUid, aName, aPassword, aEmail);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_BIND, aMap);
      }
    }.start();
  }

  public void login(MOActivity aActivity, String aUser, String aPasswrod) {
    // Same pattern as join: the result goes to SLOT_APPIN_LOGIN and is handled by onLogin.
    aActivity.showLoading("");
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.login(aMap, aUser, aPasswrod);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_LOGIN, aMap);
      }
    }.start();
  }

  public void guestLogin(final MOActivity aActivity) {
    aActivity.showLoading("");
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        // The device id is the only identity sent for a guest login.
        String aDevice = MOUtil.getDeviceID(aActivity);
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.guest(aMap, aDevice);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_GUEST, aMap);
      }
    }.start();
  }

  public void authLogin(MOActivity aActivity, String aId) {
    // Looks the provider up by id and hands it to the overload below. An empty id only logs.
    if ((null == aId) || aId.isEmpty()) {
      MOLog.info("Caltanix.authLogin: invalid id");
    } else {
      MOPlatform aPlatform = MOPlatform.instance();

      authLogin(aActivity, aPlatform.getAuth(aId));
    }
  }

  public void authLogin(MOActivity aActivity, MOAuth aAuth) {
    // Only an initialised provider is asked to log in. Permissions are passed as null, and the
    // activity goes under all three context keys.
    if (null == aAuth) {
      MOLog.info("Caltanix.authLogin: invalid auth");
    } else if (!aAuth.authInited()) {
      MOLog.info("MOActivity.authLogin: invalid auth - " + aAuth.authId());
    } else {
      HashMap<String, Object> aParams = new HashMap<String, Object>();

      aParams.put("arg.fragment.activity", aActivity);
      aParams.put("arg.activity", aActivity);
      aParams.put("arg.context", aActivity);
      aParams.put("arg.permissions", null);

      aAuth.authLogin(aParams);
    }
  }

  public void authLoginSuccess(MOActivity aActivity, MOAuth aAuth) {
    // Shows loading, then passes the provider's user id, plus the token for auth.facebook, to the
    // matching service login. No other provider id starts a request.
    aActivity.showLoading("");

    String aId = aAuth.authId();

    switch (aId) {
      case "auth.facebook": {
        facebookLogin(aActivity, aAuth.authUserId(), aAuth.authUserToken());
        break;
      }
      case "auth.google": {
        googleLogin(aActivity, aAuth.authUserId());
        break;
      }
    }
  }

  public void facebookLogin(final MOActivity aActivity, final String aFBID,
      final String aFBToken) {
    // Shows no loading itself, because authLoginSuccess has already done so.
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        String aDevice = MOUtil.getDeviceID(aActivity);
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.facebook(aMap, aDevice, aFBID, aFBToken);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_FACEBOOK, aMap);
      }
    }.start();
  }

  public void googleLogin(final MOActivity aActivity, final String aGID) {
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.google(aMap, aGID);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform.instance().slotMessage(SLOT_APPIN_GOOGLE, aMap);
      }
    }.start();
  }

  public void tokenLogin(final MOActivity aActivity, final MOUser aUser) {
    // Re-authenticates a cached account with its stored token. The user id travels as svc.user so
    // that onToken can choose a fallback when the token is refused. A null user does nothing.
    if (null != aUser) {
      aActivity.showLoading("");

      new Thread() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
          Service aSvc = mService;
          HashMap<String, Object> aMap = new HashMap<String, Object>();

          int aReturn = aSvc.loginWithToken(aMap, aUser);

          aMap.put("arg.return", aReturn);
          aMap.put("arg.activity", aActivity);
          aMap.put("svc.user", aUser.getID());

          MOPlatform.instance().slotMessage(SLOT_APPIN_TOKEN, aMap);
        }
      }.start();
    }
  }

  private void requestProducts(final Activity aActivity,
      final String[] aChannels, final String aLocale, final String[] aNames,
      final String aModified) {
    // The channels, locale and aModified are sent to the service along with this Plugin. The
    // result goes to SLOT_APPIN_RP with the activity onRequestProducts needs.
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.requestProducts(Plugin.this, aMap, aChannels,
            aLocale, null, aModified);

        aMap.put("arg.return", aReturn);
        aMap.put("arg.activity", aActivity);

        MOPlatform aPlatform = MOPlatform.instance();

        aPlatform.slotMessage(SLOT_APPIN_RP, aMap);
      }
    }.start();
  }

  private void createOrder(final MOOrder aOrder) {
    // Registers the order with the server off the calling thread. onCreateOrder carries the
    // purchase on from the posted result.
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.createOrder(aMap, aOrder);

        aMap.put("arg.return", aReturn);

        MOPlatform.instance().slotMessage(SLOT_APPIN_CO, aMap);
      }
    }.start();
  }

  private void completeOrder(MOBilling aBilling, final Map<String, Object> aMap) {
    // Sends the billing's result map to the server and reuses that same map to carry the return
    // code to SLOT_APPIN_CHO.
    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Service aSvc = mService;

        int aReturn = aSvc.completeOrder(aMap);

        aMap.put("arg.return", aReturn);

        MOPlatform aPlatform = MOPlatform.instance();

        aPlatform.slotMessage(SLOT_APPIN_CHO, aMap);
      }
    }.start();
  }

  private boolean init() {
    // Registers this object with the platform, with MOActivity and on every slot that slotHandled
    // routes. It also becomes the state and trade listener of the default billing and of each
    // billing from getBillings. Always returns true.
    MOPlatform aPlatform = MOPlatform.instance();

    aPlatform.addListener(this);

    MOActivity.addListener(this);

    aPlatform.slotRegister(SLOT_APPIN_JOIN, this);
    aPlatform.slotRegister(SLOT_APPIN_BIND, this);
    aPlatform.slotRegister(SLOT_APPIN_LOGIN, this);
    aPlatform.slotRegister(SLOT_APPIN_GUEST, this);
    aPlatform.slotRegister(SLOT_APPIN_FACEBOOK, this);
    aPlatform.slotRegister(SLOT_APPIN_GOOGLE, this);
    aPlatform.slotRegister(SLOT_APPIN_TOKEN, this);
    aPlatform.slotRegister(SLOT_APPIN_RP, this);
    aPlatform.slotRegister(SLOT_APPIN_CO, this);
    aPlatform.slotRegister(SLOT_APPIN_CHO, this);

    MOBilling aBilling = aPlatform.getBilling();

    if (null == aBilling) {
      MOLog.info("Caltanix.init: invalid billing");
    } else {
      aBilling.setStateListener(this);
      aBilling.setTradeListener(this);
    }

    HashMap<MOBillingType, MOBilling> aBillings = aPlatform.getBillings();

    // 获取Map中所有对应的key-value
    for (Map.Entry<MOBillingType, MOBilling> entry : aBillings.entrySet()) {
      // 获取key
      MOBillingType key = entry.getKey();
      // 获取value
      MOBilling val = entry.getValue();

      MOLog.info("key==================================" + key + ":" + key.getMOBillingType());

      val.setStateListener(this);
      val.setTradeListener(this);
    }

    return true;
  }

  private void login(MOEvent aEvent) {
    // Needs a Context under arg.context. The first call stores app info and loads cached users.
    // The login activity then starts, through the terms form only while terms are not agreed and
    // both localized terms URLs are non-empty.
    Object aObj = aEvent.get("arg.context");
    if ((null == aObj) || !(aObj instanceof Context)) {
      MOLog.info("Caltanix.login: invalid context");
      return;
    }
    Context aContext = (Context)aObj;
    if (!mLoaded) {
      mLoaded = true;

      Service aSvc = mService;

      Defaults.setAppInfo(aContext, aSvc.getAppName(), aSvc.getAppKey(), getKey(), getURL(), 0);

      loadUsers(aContext);
    }

    if (Defaults.getTermsAgreed(aContext)) {
      MOActivity.start(aContext, CASE_USER_LOGIN);
    } else {
      String aURL1 = MOUtil.getLocalizedString(aContext, "mosdk_terms_url1");
      String aURL2 = MOUtil.getLocalizedString(aContext, "mosdk_terms_url2");
      if ((null == aURL1) || aURL1.isEmpty() || (null == aURL2) || aURL2.isEmpty()) {
        MOActivity.start(aContext, CASE_USER_LOGIN);
      } else {
        MOActivity.start(aContext, CASE_USER_TERMS);
      }

    }
  }

  private void logout(MOEvent aEvent) {
    // With no current user nothing happens and no listener is told. Otherwise the selection is
    // cleared and saved, making the stored last user "", before logout listeners get the old id.
    Object aObj = aEvent.get("arg.context");
    if ((null == aObj) || !(aObj instanceof Context)) {
      MOLog.info("Caltanix.logout: invalid context");
      return;
    }
    Context aContext = (Context)aObj;
    MOUser aUser = getUser();
    if (null != aUser) {
      String aID = aUser.getID();
      mUser = null;
      if (null != aContext) {
        saveUsers(aContext);
      }
      logoutSuccess(aID);
    }
  }


  /**
   * With no current user, the login flow starts instead, through the event's arg.context.
   */
  private void showUserCenter(MOEvent aEvent) {
    MOLog.info("Caltanix.showUserCenter");

    Object aObj = aEvent.get("arg.activity");
    if ((null == aObj) || !(aObj instanceof Activity)) {
      MOLog.info("Caltanix.showUserCenter: invalid activity");
      return;
    }
    Activity aActivity = (Activity)aObj;
    MOUser aUser = this.mUser;
    if (null == aUser) {
      // login reads arg.context, not arg.activity, so this path works only when the event carries
      // both keys.
      login(aEvent);
    } else {
      MOActivity.start(aActivity, CASE_USER_CENTER);
    }
  }

  private void showUserCenterLogo(MOEvent aEvent) {
    // Adds at most one logo button per content view, found again by its pluginId tag, so repeated
    // events only reposition it. A click opens the user center through the platform.
    MOLog.info("Caltanix.showUserCenterLogo");

    Object aObj = aEvent.get("arg.activity");
    if ((null == aObj) || !(aObj instanceof Activity)) {
      MOLog.info("Caltanix.showUserCenterLogo: invalid activity");
      return;
    }
    final Activity aActivity = (Activity)aObj;
    ViewGroup aContent = (ViewGroup)aActivity.findViewById(android.R.id.content);
    ImageButton aLogo = (ImageButton)aContent.findViewWithTag(pluginId());
    if (null == aLogo) {
      aLogo = new ImageButton(aActivity);
      aLogo.setTag(pluginId());
      aLogo.setImageResource(MOUtil.getDrawableIdentifier(aActivity, "mosdk_caltanix_icon_48"));
      aLogo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
          MOPlatform.instance().showUserCenter(aActivity);
        }
      });
      aContent.addView(aLogo);
    }
    // Top-right is the default; any place not listed below keeps it.
    int aGravity = Gravity.RIGHT | Gravity.TOP;
    switch ((MOLogoPlace)aEvent.get("arg.place")) {
      case LEFT_LOWER: aGravity = Gravity.LEFT | Gravity.BOTTOM; break;
      case LEFT_UPPER: aGravity = Gravity.LEFT | Gravity.TOP; break;
      case RIGHT_LOWER: aGravity = Gravity.RIGHT | Gravity.BOTTOM; break;
      default: break;
    }
    // The gravity works as layout gravity inside the activity's content frame.
    aLogo.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, aGravity));
  }

  private void requestProducts(MOEvent aEvent) {
    // A missing billing is reported to the trade listener as a failure, while a missing listener
    // is only logged. Only the default billing's channel is requested.
    MOLog.info("Caltanix.requestProducts");

    Object aObj = aEvent.get("arg.activity");
    if ((null == aObj) || !(aObj instanceof Activity)) {
      MOLog.info("Caltanix.requestProducts: invalid activity");
      return;
    }
    Activity aActivity = (Activity)aObj;
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.info("Caltanix.requestProducts: invalid trade listener");
      return;
    }
    MOBilling aBilling = aPlatform.getBilling();
    if (null == aBilling) {
      MOLog.info("Caltanix.requestProducts: invalid billing");
      MOError aError = new MOError(100102, "Invalid billing");
      aListener.requestProductsFailure(aError);
      return;
    }
    String aModified = mModified;
    String[] aChannels = { aBilling.billingChannel() };
    String aLocale = aPlatform.getLocale();
    String[] aNames = null;
    requestProducts(aActivity, aChannels, aLocale, aNames, aModified);
  }

  private void purchase(MOEvent aEvent) {
    // Any missing or wrongly typed event arg returns after logging, without telling the trade
    // listener. An empty device id, a purchase in flight or no current user is reported through
    // buyProductFailure.
    MOLog.info("Caltanix.purchase");

    String aExtra2;
    String aExtra1;
    String aRole;
    String aServer;
    MOProduct aProduct;
    Object aObj;

    aObj = aEvent.get("arg.activity");
    if ((null == aObj) || !(aObj instanceof Activity)) {
      MOLog.info("Caltanix.purchase: invalid activity");
      return;
    }
    Activity aActivity = (Activity)aObj;
    aObj = aEvent.get("arg.product");
    if ((null == aObj) || !(aObj instanceof MOProduct)) {
      MOLog.info("Caltanix.purchase: invalid product");
      return;
    }
    aProduct = (MOProduct)aObj;
    aObj = aEvent.get("arg.server");
    if ((null == aObj) || !(aObj instanceof String)) {
      MOLog.info("Caltanix.purchase: invalid server");
      return;
    }
    aServer = (String)aObj;
    aObj = aEvent.get("arg.role");
    if ((null == aObj) || !(aObj instanceof String)) {
      MOLog.info("Caltanix.purchase: invalid role");
      return;
    }
    aRole = (String)aObj;
    aObj = aEvent.get("arg.extra.1");
    if ((null == aObj) || !(aObj instanceof String)) {
      MOLog.info("Caltanix.purchase: invalid extra 1");
      return;
    }
    aExtra1 = (String)aObj;
    aObj = aEvent.get("arg.extra.2");
    if ((null == aObj) || !(aObj instanceof String)) {
      MOLog.info("Caltanix.purchase: invalid extra 2");
      return;
    }
    aExtra2 = (String)aObj;
    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.purchase: invalid trade listener");
      return;
    }
    String aDevice = MOUtil.getDeviceID(aActivity);
    if ((null == aDevice) || aDevice.isEmpty()) {
      MOError aError = new MOError(100102, "invalid device id");
      aListener.buyProductFailure(aError);
      return;
    }
    // Only one purchase at a time. mPurchasing stays set until a failure callback or choSuccess
    // clears it.
    if (mPurchasing) {
      MOLog.error("Caltanix.purchase: purchasing");
      MOError aError = new MOError(300103, "Purchasing");
      aListener.buyProductFailure(aError);
      return;
    }
    MOUser aUser = mUser;
    if (null == aUser) {
      MOError aError = new MOError(100102, "invalid user");
      aListener.buyProductFailure(aError);
      return;
    }
    Service aSvc = mService;
    // The order is created with an empty ID, for the logged-in user.
    MOOrder aOrder = new MOOrder("", aUser.getID(), aDevice, aSvc.getAppName(), aServer, aRole, aProduct, aExtra1, aExtra2, "");
    // The state is recorded before the thread starts, so onCreateOrder, coSuccess and
    // startBuyProduct find it.
    mPurchasing = true;
    mActivity = aActivity;
    mOrder = aOrder;
    createOrder(aOrder);
  }


  private void paymentlist(MOEvent aEvent) {
    // Fetches the product's payment options on a worker thread. With code 0 it fills mArgs and
    // starts the payment-list activity; any other code shows a network error message.
    MOLog.info("Caltanix.purchase");

    Object aObj = aEvent.get("arg.activity");
    final MOProduct aProduct = (MOProduct)aEvent.get("arg.product");
    final HashMap<String, String> aParams = (HashMap<String, String>) aEvent.get("arg.params");

    if ((null == aObj) || !(aObj instanceof Activity)) {
      MOLog.info("Caltanix.purchase: invalid activity");
      return;
    }

    final Activity aActivity = (Activity)aObj;

    new Thread() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        // mArgs is cleared on the worker thread, so a failed request leaves it empty.
        Plugin.gInstance.mArgs.clear();

        Service aSvc = mService;
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        int aReturn = aSvc.productList(aMap, aProduct.getIdentifier(),
                aProduct.getLocale());

        aMap.put("arg.return", aReturn);

        switch (aReturn) {
          case 0: {
            Plugin.gInstance.mArgs.put("arg.context", aActivity);
            // The form gets the service's products entry under arg.product, not the product that
            // came with the event.
            Plugin.gInstance.mArgs.put("arg.product", aMap.get("products"));
            Plugin.gInstance.mArgs.put("arg.params", aParams);

            MOActivity.start(aActivity, CASE_PAYMENT_LIST);
            break;
          }
          default: {
            MOLog.info("token failed - network.");
            // The message is a toast, which only the main thread may show.
            aActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                MOUtil.errorMessageBS(
                        aActivity,
                        "mosdk_str_i_network_error");
              }
            });
            break;
          }
        }
      }
    }.start();
  }


  @SuppressWarnings("unchecked")
  private void onJoin(Map<String, Object> aMap) {
    // Checks the return code and activity, then hides loading. Code 0 stores the new account on
    // top as current and saved, dismisses the activity and reports login success. Other codes map
    // to localized messages, and 500200 shows the server's code|message.
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aName = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        // Unlike the other login handlers, this check ignores whether the id is already cached.
        // With 5 accounts stored, every join is refused.
        if (getUsersCount() >= getUsersLimit()) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);

        if (null != aUser) {
          if (null != aActivity) {
            aActivity.dismiss();
          }

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("join failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid join data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("join failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        // For 500200 the map must hold an Integer code and a message.
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("join failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessage(aActivity, "" + aRCode + "|" + aRMsg);
        break;
      }
      default: {
        MOLog.info("join failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onBind(Map<String, Object> aMap) {
    // Same flow as onJoin, with no account-limit check. The account is stored with its facebook
    // and google ids, not as a guest, and with modifiers 0; addUser replaces the 0 with the stored
    // bits when the id is already cached.
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aName = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");
        String aFacebook = (String) aMap.get("user.facebook");
        String aGoogle = (String) aMap.get("user.google");
        MOUser aUser = addUser(aActivity, aID, aName, aToken, "", false, aFacebook, aGoogle, 0, true, true, true);

        if (null == aUser) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        } else {
          aActivity.dismiss();

          welcomeBack(aUser);
          loginSuccess(aUser);
        }

        break;
      }
      case 100100: {
        MOLog.info("bind failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid bind data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("bind failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("bind failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessage(aActivity, "" + aRCode + "|" + aRMsg);
        break;
      }
      default: {
        MOLog.info("bind failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onLogin(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aName = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        if (!hasUser(aID) && (getUsersCount() >= getUsersLimit())) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);

        if (null != aUser) {
          if (null != aActivity) {
            aActivity.dismiss();
          }

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("login failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid login data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("login failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("login failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
        break;
      }
      default: {
        MOLog.info("login failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onGuest(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aNa = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        if (!hasUser(aID) && (getUsersCount() >= getUsersLimit())) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aNa, aToken, true, true, true);

        if (null != aUser) {
          int aModifiers = aUser.getModifiers();

          // The bits come from addUser, which copied them from any stored entry with this id. The
          // warning shows on the first guest login of an id and, once saveUsers has persisted the
          // bit, not again while that account stays cached.
          if (0 == (aModifiers & MOUSER_M_GUEST_RISKS_SHOWED)) {
            aUser.setModifiers(aModifiers |= MOUSER_M_GUEST_RISKS_SHOWED);
            saveUsers(aActivity);
            MOUtil.warningMessageBS(aActivity, "mosdk_str_i_guest_risks");
          }

          if (null != aActivity) {
            aActivity.dismiss();
          }

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("guest failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid guest data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("guest failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("guest failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
        break;
      }
      default: {
        MOLog.info("guest failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onFacebook(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aName = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        if (!hasUser(aID) && (getUsersCount() >= getUsersLimit())) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);

        if (null != aUser) {
          if (null != aActivity) {
            aActivity.dismiss();
          }

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("facebook failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid facebook data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("facebook failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("facebook failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
        break;
      }
      default: {
        MOLog.info("facebook failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onGoogle(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aName = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        if (!hasUser(aID) && (getUsersCount() >= getUsersLimit())) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);

        if (null != aUser) {
          if (null != aActivity) {
            aActivity.dismiss();
          }

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("goolge failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid goolge data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("goolge failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("goolge failed - %s|%s", aRCode, aRMsg);
        MOUtil.errorMessage(aActivity, "" + aRCode + "|" + aRMsg);
        break;
      }
      default: {
        MOLog.info("goolge failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onToken(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onJoin: invalid return");
      return;
    }

    int aReturn = (Integer) aObj;

    aObj = aMap.get("arg.activity");

    if ((null == aObj) || !(aObj instanceof MOActivity)) {
      MOLog.info("MOActivity.onJoin: invalid activity");
      return;
    }

    MOActivity aActivity = (MOActivity) aObj;

    MOActivity.hideLoading();

    switch (aReturn) {
      case 0: {
        String aID = (String) aMap.get("user.id");
        String aNa = (String) aMap.get("user.name");
        String aToken = (String) aMap.get("user.token");

        if (!hasUser(aID) && (getUsersCount() >= getUsersLimit())) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
          break;
        }

        MOUser aUser = addUser(aActivity, aID, aNa, aToken, true, true, true);

        if (null != aUser) {
          aActivity.dismiss();

          welcomeBack(aUser);
          loginSuccess(aUser);
        } else {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        }

        break;
      }
      case 100100: {
        MOLog.info("token failed - network.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        break;
      }
      case 100101: {
        MOLog.info("invalid token data");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        break;
      }
      case 100103: {
        MOLog.info("token failed - args.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");

        MOLog.info("token failed - %s|%s", aRCode, aRMsg);

        // svc.user was put there by tokenLogin. Guest accounts log in again by device, and quick
        // accounts through the bound provider, facebook first; a quick account bound to neither
        // gets no further action. Other accounts open the login form with the name filled in.
        String aUID = (String) aMap.get("svc.user");
        MOUser aUser = getUser(aUID);

        if (null == aUser) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
        } else if (aUser.isGuestAccount()) {
          guestLogin(aActivity);
        } else if (aUser.isQuickAccount()) {
          if (aUser.isFacebookBound()) {
            authLogin(aActivity, "auth.facebook");
          } else if (aUser.isGoogleBound()) {
            authLogin(aActivity, "auth.google");
          }
        } else {
          HashMap<String, Object> aArgs = new HashMap<String, Object>();

          aArgs.put("arg.user.name", aUser.getName());
          aActivity.state(LoginForm.class, aArgs);
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_repeat");
        }
        break;
      }
      default: {
        MOLog.info("token failed - unknown.");
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        break;
      }
    }
  }

  /**
   * Code 0 replaces mProducts and mModified with the server's data and passes the products to the
   * billing's requestProducts. Other codes, or a missing return code, go to
   * requestProductsFailure. A missing activity is only logged.
   */
  private void onRequestProducts(Map<String, Object> aMap) {
    Object aVal = aMap.get("arg.return");

    if ((null != aVal) && (aVal instanceof Integer)) {
      Object aObj = aMap.get("arg.activity");
      if ((null != aObj) && (aObj instanceof Activity)) {
        Activity aActivity = (Activity)aObj;
        int aReturn = ((Integer)aVal).intValue();

        switch (aReturn) {
          case 0: {
            Vector<MOProduct> aProducts = mProducts;
            String aModified = (String)aMap.get("modified");
            aProducts.clear();
            MOProduct[] aArray = (MOProduct[])aMap.get("products");
            if (null != aArray) {
              for (MOProduct aProduct : aArray) {
                aProducts.addElement(aProduct);
              }
            } else {
              // A missing array is treated as empty, so the log and rpSuccess still receive a
              // length-0 array.
              aArray = new MOProduct[0];
            }
            String aOld = mModified;
            mModified = aModified;
            MOLog.info("RP: " + aModified + "/" + aOld + "/" + aArray.length);
            rpSuccess(aActivity, aArray);
            break;
          }
          case 100100: {
            rpFailure("RP: failed - network.");
            break;
          }
          case 100101: {
            rpFailure("RP: failed - data");
            break;
          }
          case 100103: {
            rpFailure("RP: failed - args.");
            break;
          }
          case 500200: {
            int aRCode = (Integer) aMap.get("code");
            String aRMsg = (String) aMap.get("message");
            String aStr = "" + aRCode + "|" + aRMsg;

            rpFailure("RP: failed - " + aStr);
            break;
          }
          default: {
            rpFailure("RP: failed - unknown.");
            break;
          }
        }
      } else {
        MOLog.info("MOActivity.onRequestProducts: invalid activity");
      }
    } else {
      rpFailure("RP: failed - return.");
    }
  }

  @SuppressWarnings("unchecked")
  private void onCreateOrder(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onCreateOrder: invalid return");
      coFailure("CO: failed - return");
      return;
    }

    int aReturn = (Integer) aObj;
    Activity aActivity = mActivity;

    if (null == aActivity) {
      MOLog.info("MOActivity.onCreateOrder: invalid activity");
      coFailure("CO: failed - activity");
      return;
    }

    switch (aReturn) {
      case 0: {
        coSuccess();
        break;
      }
      case 100100: {
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        coFailure("CO: failed - network.");
        break;
      }
      case 100101: {
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        coFailure("CO: failed - data");
        break;
      }
      case 100103: {
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        coFailure("CO: failed - args.");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");
        String aStr = "" + aRCode + "|" + aRMsg;

        MOUtil.errorMessage(aActivity, aStr);
        coFailure("CO: failed - " + aStr);
        break;
      }
      default: {
        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        coFailure("CO: failed - unknown.");
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void onCompleteOrder(Map<String, Object> aMap) {
    Object aObj = aMap.get("arg.return");

    if ((null == aObj) || !(aObj instanceof Integer)) {
      MOLog.info("MOActivity.onCompleteOrder: invalid return");
      choFailure("CHO: failed - return");
      return;
    }

    int aReturn = (Integer) aObj;
    Activity aActivity = mActivity;

    if (null == aActivity) {
      MOLog.info("MOActivity.onCompleteOrder: invalid activity");
    }

    switch (aReturn) {
      case 0: {
        choSuccess();
        break;
      }
      case 100100: {
        if (null != aActivity) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
        }

        choFailure("CHO: failed - network.");
        break;
      }
      case 100101: {
        if (null != aActivity) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
        }
        choFailure("CHO: failed - data");
        break;
      }
      case 100103: {
        if (null != aActivity) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
        }
        choFailure("CHO: failed - args.");
        break;
      }
      case 500200: {
        int aRCode = (Integer) aMap.get("code");
        String aRMsg = (String) aMap.get("message");
        String aStr = "" + aRCode + "|" + aRMsg;

        if (null != aActivity) {
          MOUtil.errorMessage(aActivity, aStr);
        }

        choFailure("CHO: failed - " + aStr);
        break;
      }
      default: {
        if (null != aActivity) {
          MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
        }

        choFailure("CHO: failed - unknown.");
        break;
      }
    }
  }

  private void rpFailure(String aMessage) {
    // Reports to the trade listener with error 300101 and the log text as the message.
    MOLog.info(aMessage);

    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.rpFailure: invalid trade listener");
    } else {
      MOError aError = new MOError(300101, aMessage);
      aListener.requestProductsFailure(aError);
    }
  }

  private void rpSuccess(Activity aActivity, MOProduct[] aProducts) {
    // The products go to the billing's requestProducts, whose outcome comes back through
    // requestProductsSuccess or requestProductsFailure.
    MOPlatform aPlatform = MOPlatform.instance();
    MOBilling aBilling = aPlatform.getBilling();
    if (null == aBilling) {
      rpFailure("Caltanix.rpSuccess: invalid billing");
    } else {
      aBilling.requestProducts(aActivity, aProducts);
    }
  }

  private void coFailure(String aMessage) {
    // The purchase state is cleared before notifying, so a purchase started from the listener's
    // callback is not refused as already in flight.
    MOLog.info(aMessage);

    mPurchasing = false;
    mActivity = null;
    mOrder = null;

    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.coFailure: invalid trade listener");
    } else {
      MOError aError = new MOError(300104, aMessage);
      aListener.buyProductFailure(aError);
    }
  }

  private void coSuccess() {
    // Hands the recorded order and activity to billing.purchase. The purchase state stays set,
    // because startBuyProduct and choSuccess still read it.
    MOLog.info("Caltanix.coSuccess");

    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.coFailure: invalid trade listener");
    } else {
      Activity aActivity = mActivity;
      MOOrder aOrder = mOrder;
      if (null == aOrder) {
        MOLog.error("Caltanix.coSuccess: invalid order");
        MOError aError = new MOError(100102, "MOOrder is null");
        aListener.buyProductFailure(aError);
      } else {
        MOBilling aBilling = aPlatform.getBilling();
        if (null == aBilling) {
          MOLog.info("Caltanix.coSuccess: invalid billing");
          MOError aError = new MOError(100102, "Invalid billing");
          aListener.buyProductFailure(aError);
        } else {
          aBilling.purchase(aActivity, aOrder);
        }
      }
    }
  }

  private void choFailure(String aMessage) {
    // Ends the purchase the same way coFailure does, but with error 300105.
    MOLog.info("Caltanix.choFailure: " + aMessage);

    mPurchasing = false;
    mActivity = null;
    mOrder = null;

    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    if (null == aListener) {
      MOLog.error("Caltanix.choFailure: invalid trade listener");
    } else {
      MOError aError = new MOError(300105, aMessage);
      aListener.buyProductFailure(aError);
    }
  }

  private void choSuccess() {
    // With a purchase in flight, it clears the state, reports buyProductSuccess with the product,
    // fires event.platform.billing.end and consumes. Without one, it only consumes. A missing
    // billing is reported as consumeFailure.
    MOLog.info("Caltanix.choSuccess");

    MOPlatform aPlatform = MOPlatform.instance();
    MOTradeListener aListener = aPlatform.getTradeListener();
    String aOrderId = null;
    MOProduct aProduct = null;

    MOBilling aBilling = aPlatform.getBilling();
    if (mPurchasing) {
      final Activity aActivity = mActivity;
      if (null == aActivity) {
        MOLog.error("Caltanix.choSuccess: invalid activity");
        return;
      }
      final MOOrder aOrder = mOrder;
      if (null == aOrder) {
        MOLog.error("Caltanix.choSuccess: invalid order");
        return;
      }
      aOrderId = aOrder.getID();
      aProduct = aOrder.getProduct();
      // The state is cleared before any listener callback, as on the failure paths.
      mPurchasing = false;
      mActivity = null;
      mOrder = null;
      if (null == aListener) {
        MOLog.error("Caltanix.choSuccess: invalid trade listener");
        return;
      }
      HashMap<String, Object> aArgs = new HashMap<String, Object>();
      aArgs.put("arg.product", aProduct);
      aListener.buyProductSuccess(aArgs);

      if (null == aBilling) {
        MOLog.info("Caltanix.choSuccess: invalid billing");
        MOError aError = new MOError(100102, "Invalid billing");
        aListener.consumeFailure(aError);
        return;
      }
      final MOEvent aEvent = new MOEvent(this, "event.platform.billing.end");
      aEvent.put("arg.channel", aBilling.billingChannel());
      aEvent.put("arg.order", aOrderId);
      aEvent.put("arg.product", aProduct);
      aEvent.put("arg.context", aActivity);
      aPlatform.trigger(aEvent);

    } else {
      if (null == aBilling) {
        MOLog.info("Caltanix.choSuccess: invalid billing");
        if (null != aListener) {
          MOError aError = new MOError(100102, "Invalid billing");
          aListener.consumeFailure(aError);
        }
        return;
      }
    }
    // Reached in both branches only when a billing exists and, in the purchasing branch, when a
    // trade listener exists.
    aBilling.consume();
  }

  private void loginSuccess(MOUser aUser) {
    // Fires event.platform.billing.logined with the user before calling the login listener, so
    // platform listeners see the login first.
    if (null == aUser) {
      MOLog.info("Caltanix.loginSuccess: invalid user");
    } else {
      MOPlatform aPlatform = MOPlatform.instance();
      MOEvent aEvent = new MOEvent(this, "event.platform.billing.logined");
      aEvent.put("arg.user", aUser);
      aPlatform.trigger(aEvent);

      MOLoginListener aListener = aPlatform.getLoginListener();
      if (null == aListener) {
        MOLog.info("Caltanix.loginSuccess: invalid login listener");
      } else {
        aListener.loginSuccess(aUser);
      }
    }
  }

  private void logoutSuccess(String aUser) {
    // Fires event.platform.billing.logouted with the user id, then calls the logout listener. An
    // empty id does neither.
    if ((null == aUser) || aUser.isEmpty()) {
      MOLog.info("Caltanix.logoutSuccess: invalid user id");
    } else {
      MOPlatform aPlatform = MOPlatform.instance();
      MOEvent aEvent = new MOEvent(this, "event.platform.billing.logouted");
      aEvent.put("arg.user.id", aUser);
      aPlatform.trigger(aEvent);

      MOLogoutListener aListener = aPlatform.getLogoutListener();
      if (null == aListener) {
        MOLog.info("Caltanix.logoutSuccess: invalid logout listener");
      } else {
        aListener.logoutSuccess(aUser);
      }
    }
  }

  /**
   * Orders cached accounts for addUser: the pinned user first when mTop is set, then guests, then
   * quick accounts without facebook, then facebook-bound quick accounts, then all others.
   */
  class MOComparator implements Comparator<MOUser> {

    /**
     * Set by addUser just before each sort.
     */
    boolean mTop;

    MOUser mResult;

    public MOComparator() {

    }

    @Override
    public int compare(MOUser aUser1, MOUser aUser2) {
      int i = 0;
      MOUser aResult = mResult;

      // The pinned user sorts before every other user, whichever side it is on. Keep the two
      // branches in step if the pinning rule changes.
      if (mTop) {
        if (aUser1 == aResult) {
          return (aUser2 == aResult) ? 0 : -1;
        }

        if (aUser2 == aResult) {
          return 1;
        }
      }

      // For example, guest against quick gives -1, a facebook-bound quick account against an
      // unbound one gives 1, and two ordinary accounts give 0 and keep their order under the
      // stable sort.
      if (aUser1.isGuestAccount()) {
        if (!aUser2.isGuestAccount()) {
          i = -1;
        }
      } else if (aUser1.isQuickAccount()) {
        if (aUser2.isGuestAccount()) {
          i = 1;
        } else if (aUser2.isQuickAccount()) {
          if (aUser1.isFacebookBound()) {
            if (!aUser2.isFacebookBound()) {
              i = 1;
            }
          } else if (aUser2.isFacebookBound()) {
            i = -1;
          }
        } else {
          i = -1;
        }
      } else {
        if (aUser2.isGuestAccount() || aUser2.isQuickAccount()) {
          i = 1;
        }
      }

      return i;
    }
  }
}
