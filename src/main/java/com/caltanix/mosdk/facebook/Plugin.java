/*
 * Connects the Facebook SDK to the MOPlatform framework, acting as a plugin, a login provider, the
 * Facebook login callback and a platform event listener. pluginInit reads and checks configuration
 * values from MOPlatform, configures and starts FacebookSdk, sets up the Share helper and
 * registers it, then subscribes to platform events. authInit must run before authLogin: it creates
 * the CallbackManager that pluginActivityResult feeds, and that manager turns the login activity's
 * result into onSuccess, onCancel or onError calls. Those store the user id and token and notify
 * the MOAuthListener, while completed billing events are logged as purchases through
 * AppEventsLogger.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShareType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Each implemented interface is served by its own block of methods below, and they share the login
 * state fields and the mInited flag.
 */
public class Plugin implements MOConstants, MOPlugin, MOAuth, FacebookCallback<LoginResult>, MOEventListener {
    // texts

    public final static String TITLE_LIKE             = "mosdk_facebook_t_like";
    /**
     * Constant key strings in the mosdk_facebook_ namespace, the same prefix used for the
     * configuration keys read in pluginInit.
     */
    public final static String TITLE_INVITE           = "mosdk_facebook_t_invite";
    public final static String TITLE_SHARE            = "mosdk_facebook_t_share";
    public final static String TITLE_ACT_DESC         = "mosdk_facebook_t_act_desc";
    public final static String TITLE_LIKE_REWARD      = "mosdk_facebook_t_like_reward";
    public final static String TITLE_LIKE_REACHED     = "mosdk_facebook_t_like_reached";
    public final static String TITLE_LIKE_UNREACH     = "mosdk_facebook_t_like_unreach";
    public final static String TITLE_INVITE_BTN       = "mosdk_facebook_t_invite_btn";
    public final static String TITLE_INVITE_NUM       = "mosdk_facebook_t_invite_num";
    public final static String TITLE_SHARE_BTN        = "mosdk_facebook_t_share_btn";

    public final static String TEXT_ACT_DESC_LIKE     = "mosdk_facebook_txt_act_desc_like";
    public final static String TEXT_ACT_DESC_SHARE    = "mosdk_facebook_txt_act_desc_share";
    public final static String TEXT_ACT_DESC_INVITE   = "mosdk_facebook_txt_act_desc_invite";
    public final static String TEXT_SUCCESS           = "mosdk_facebook_txt_success";
    public final static String TEXT_CANCEL            = "mosdk_facebook_txt_cancel";
    public final static String TEXT_ERROR             = "mosdk_facebook_txt_error";
    public final static String TEXT_INVITE_DESC       = "mosdk_facebook_txt_invite_desc";
    public final static String TEXT_INVITE_PB         = "mosdk_facebook_txt_invite_pb";
    
    // fields

    private static Plugin       gInstance;

    /**
     * Created by authInit; authInited reports true only while this is non-null, and pluginDestory
     * clears it.
     */
    private CallbackManager     mManager;

    /**
     * These four are assigned together, and only after every required configuration value has
     * passed its check and the SDK has been started.
     */
    private String              mAppID;
    private String              mAppName;
    private String              mAppScheme;
    private String              mAppLink;

    private Share               mShare;

    /**
     * Read permissions used when authLogin gets no "arg.permissions"; pluginInit can append more
     * from configuration.
     */
    private Vector<String>      permissions;

    /**
     * A null or empty mId means not logged in, as authLogined checks; onSuccess fills mId and
     * mToken, and authLogout empties all three.
     */
    private String              mId;
    private String              mToken;
    private String              mEmail;

    private MOAuthListener      mListener;

    /**
     * Set once pluginInit gets past the Share registration; it gates SDK activation and purchase
     * logging and makes later pluginInit calls return immediately.
     */
    private boolean             mInited;

    /**
     * Share and invite texts, each assigned in pluginInit as soon as its own value passes its
     * check.
     */
    private String              shareTitle;
    private String              shareMsg;
    private String              shareImg;
    private String              shareURL;
    private String              inviteTitle;
    private String              inviteMsg;

    // functions

    public Plugin() {
        // The static instance points at the most recently constructed Plugin; instance() returns
        // null until one has been constructed.
        gInstance  = this;
        permissions = new Vector<String>();
        permissions.addElement("email");
        permissions.addElement("public_profile");
        permissions.addElement("user_friends");
        
        // The Share helper exists from construction but is only initialised and registered with
        // the platform in pluginInit.
        mShare      = new Share();
    }

    // MOPlugin methods

    public static Plugin instance() {
        return gInstance;
    }

    @Override
    public String pluginId() {
        return "com.caltanix.mosdk.facebook.Plugin";
    }

    @Override
    public String pluginName() {
        return "Facebook SDK";
    }

    @Override
    public String pluginVersion() {
        return "4.5.1";
    }

    @Override
    public String pluginInVersion() {
        return "1.0.10004";
    }

    @Override
    public boolean pluginInit(Context aContext) {
        // A repeated call reports success without reading the configuration again or
        // re-registering anything.
        if(mInited) {
            MOLog.info("FBClient.pluginInit: re-inited");
            return true;
        }

        if(aContext == null) {
            MOLog.info("FBClient.pluginInit: invalid context");
            return false;
        }

        MOPlatform aPlatform = MOPlatform.instance();
        // This registration happens before any configuration value is checked, so a later false
        // return leaves this object registered as an auth provider.
        if(!aPlatform.addAuth(this)) {
            MOLog.info("FBClient.pluginInit: can not add auth");
            return false;
        }

        String aID     = aPlatform.getValue("mosdk_facebook_app_id");
        if((aID == null) || (aID.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid app id");
            return false;
        }

        String aName   = aPlatform.getValue("mosdk_facebook_app_name");
        if((aName == null) || (aName.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid app name");
            return false;
        }

        // Optional semicolon-separated extra permissions; for example "user_birthday;;email" adds
        // only user_birthday, because the empty piece is skipped and email is already a default.
        String aStr    = aPlatform.getValue("mosdk_facebook_permissions");
        if((aStr != null) && (!aStr.isEmpty())) {
            String[] aString = aStr.split(";");
            Vector<String> aList = permissions;
            int aCount  = aString.length;
            for(int aIndex = 0; aIndex < aCount; ++aIndex) {
                String aPermit = aString[aIndex];
                if((aPermit == null) || (aPermit.isEmpty())) {
                    continue;
                }

                if(aList.contains(aPermit)) {
                    continue;
                }

                aList.addElement(aPermit);
            }
        }

        // Scheme and link are only checked here; they are stored in the fields after the SDK
        // starts.
        String aScheme = aPlatform.getValue("mosdk_facebook_app_scheme");
        if((aScheme == null) || (aScheme.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid app scheme");
            return false;
        }

        String aLink = aPlatform.getValue("mosdk_facebook_app_link");
        if((aLink == null) || (aLink.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid app link");
            return false;
        }

        // A failing check from here on returns false, but the share and invite fields set before
        // it keep their values.
        aStr    = aPlatform.getValue("mosdk_facebook_share_title");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid share title");
            return false;
        }
        shareTitle = aStr;

        aStr    = aPlatform.getValue("mosdk_facebook_share_msg");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid share message");
            return false;
        }
        shareMsg = aStr;

        aStr    = aPlatform.getValue("mosdk_facebook_share_img");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid share image");
            return false;
        }
        shareImg = aStr;

        aStr    = aPlatform.getValue("mosdk_facebook_share_url");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid share url");
            return false;
        }
        shareURL = aStr;

        aStr    = aPlatform.getValue("mosdk_facebook_invite_title");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid invite title");
            return false;
        }
        inviteTitle = aStr;

        aStr    = aPlatform.getValue("mosdk_facebook_invite_msg");
        if((aStr == null) || (aStr.isEmpty())) {
            MOLog.info("FBClient.pluginInit: invalid invite message");
            return false;
        }
        inviteMsg = aStr;

        // The application id and name are given to FacebookSdk before sdkInitialize, so the SDK
        // starts with these values.
        FacebookSdk.setApplicationId(aID);
        FacebookSdk.setApplicationName(aName);
        FacebookSdk.sdkInitialize(aContext);

        mAppID     = aID;
        mAppName   = aName;
        mAppScheme = aScheme;
        mAppLink   = aLink;

        MOLog.info("FBClient.pluginInit: inited");
        
        Share aShare = mShare;
        // Share.init receives the context under the "arg.context" key in a fresh map.
        Map<String, Object> aParams = new HashMap<String, Object>();
        aParams.put("arg.context", aContext);
        if(!aShare.init(aParams)) {
            return false;
        }

        // Registers the helper as the platform's Facebook share handler; on failure mInited stays
        // false, so a later pluginInit call repeats the whole sequence.
        if(!aPlatform.setShare(MOShareType.Facebook, aShare)) {
            MOLog.info("facebook share.pluginInit: invalid context");
            return false;
        }

        // Only this last step registers the event listener, so purchase logging in eventTriggered
        // is active only after a fully successful init; a failed one is run again by a later call.
        mInited    = true;
        // init subscribes this object to platform events and returns true, so a call that reaches
        // this line succeeds.
        return init();
    }

    @Override
    public void pluginDestory() {
        // Dropping the manager makes authInited return false; mInited is left set, so a later
        // pluginInit returns true without registering the auth provider or listener again.
        if(mManager != null) {
            mManager = null;
        }
        
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.removeAuth(this);
        aPlatform.removeListener(this);
    }

    @Override
    public void pluginOnDestroy(Context aContext) {
        // Hands app shutdown to the Share helper; the auth and listener registrations are removed
        // only in pluginDestory.
        if(mShare != null) {
            mShare.destroyApp();
        }
    }
    
    @Override
    public boolean pluginActived(Context aContext) {
    	// App activation is reported to Facebook only after a successful init, and the method
    	// returns false in either case.
    	if(mInited) {
            MOLog.info("Facebook: actived");
            AppEventsLogger.activateApp(aContext);
    	}
    	
        return false;
    }

    @Override
    public boolean pluginInactived(Context aContext) {
    	// Mirrors pluginActived: deactivation is reported only once init has finished, and false
    	// is returned regardless.
    	if(mInited) {
            AppEventsLogger.deactivateApp(aContext);
            MOLog.info("Facebook: inactived");
    	}
        return false;
    }

    @Override
    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        MOLog.info("Facebook: ===================================pluginActivityResult");
        // Both handlers receive every result, and it counts as handled when either handled it, so
        // no later handler gets it again.
        CallbackManager aManager = mManager;
        boolean aRet = false;

        if(mShare != null) {
            aRet = mShare.onActivityResult(aRequestCode, aResultCode, aData);
        }

        if(aManager != null) {
            // The manager call sits on the left of ||, so it still runs when the share helper
            // already reported the result as handled.
            aRet = aManager.onActivityResult(aRequestCode, aResultCode, aData) || aRet;
        }

        return aRet;
    }

    @Override
    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }

    // MOAuth methods

    @Override
    public String authId() {
        return "auth.facebook";
    }

    @Override
    public String authName() {
        return "mosdk_facebook_str_title";
    }

    @Override
    public String authVersion() {
        return "1.0.10001";
    }

    @Override
    public String authIcon(SIZE aSize) {
        // A SIZE value other than these three falls through to the empty string, while a null
        // aSize throws NullPointerException at the switch.
        switch(aSize) {
            case SMALL: return "mosdk_facebook_icon_48";
            case MIDDLE: return "mosdk_facebook_icon_96";
            case LARGE: return "mosdk_facebook_icon_120";
        }

        return "";
    }

    @Override
    public boolean authInit(Map<String, Object> aParams) {
        // The map's contents are not read here; it only has to be non-null.
        if(aParams == null) {
            MOLog.info("FBClient.tpInit: invalid params");
            return false;
        }

        // Each call makes a new manager and registers this object as the LoginManager callback for
        // it, replacing the one used by pluginActivityResult.
        CallbackManager aManager = CallbackManager.Factory.create();
        mManager = aManager;

        LoginManager aLM = LoginManager.getInstance();
        aLM.registerCallback(aManager, this);

        MOLog.info("FBClient.authInit: inited");
        return true;
    }

    @Override
    public void authDestroy() {

    }

    @Override
    public boolean authInited() {
        return (mManager != null);
    }

    @Override
    public void setAuthListener(MOAuthListener aListener) {
        mListener = aListener;
    }

    @Override
    public MOAuthListener getAuthListener() {
        return mListener;
    }

    @Override
    public void authLogin(Map<String, Object> aParams) {
        Collection<String> aPermissions = new Vector<String>();
        MOAuthListener aListener = mListener;
        // Without a listener the login is not started at all, because results could not be
        // reported.
        if(aListener == null) {
            MOLog.info("FBClient.authLogin: invalid listener");
            return;
        }

        // aParams itself must be non-null, since get is called on it directly; a missing or
        // non-Activity value is reported as error 100103.
        Object aObj       = aParams.get("arg.activity");
        if((aObj == null) || (!(aObj instanceof Activity))) {
            MOLog.info("FBClient.authLogin: invalid activity");

            MOError aError = new MOError(100103, "Invalid activity");
            aListener.authLoginFailure(this, aError);
            return;
        }

        Activity aActivity = (Activity)aObj;

        // Permissions come from the defaults when the argument is absent, or from the non-empty
        // entries of a String array; an array such as {"", null} leaves nothing and fails, as does
        // a value of any other type.
        boolean aValid    = true;
        aObj              = aParams.get("arg.permissions");
        if(aObj == null) {
            aPermissions.addAll(permissions);
        }
        else if(aObj instanceof String[]) {
            String[] aStrs   = (String[])aObj;
            int aCount     = aStrs.length;
            for(int aIndex = 0; aIndex < aCount; ++aIndex) {
                String aStr  = aStrs[aIndex];
                if((aStr == null) || (aStr.isEmpty())) {
                    continue;
                }

                aPermissions.add(aStr);
            }

            if(aPermissions.isEmpty()) {
                aValid = false;
            }
        }
        else {
            aValid = false;
        }

        if(!aValid) {
            MOLog.info("FBClient.authLogin: invalid permissions");
            if(aListener != null) {
                MOError aError = new MOError(100103, "Invalid permissions");
                aListener.authLoginFailure(this, aError);
            }

            return;
        }

        MOLog.info("FBClient.authLogin: permissions - " + aPermissions);

        // The outcome arrives later through pluginActivityResult and the manager made by authInit,
        // which then calls onSuccess, onCancel or onError.
        LoginManager.getInstance().logInWithReadPermissions(aActivity, aPermissions);
    }

    @Override
    public void authLogout() {
        // Logs out of the SDK and clears the local id, token and email, so authLogined returns
        // false even when no listener is set.
        LoginManager.getInstance().logOut();

        mId     = "";
        mToken  = "";
        mEmail  = "";

        MOAuthListener aListener = mListener;
        if(aListener == null) {
            MOLog.info("FBClient.authLogin: invalid listener");
            return;
        }

        aListener.authLogoutSuccess(this);
    }

    @Override
    public boolean authLogined() {
        // Login state is taken from the stored user id alone, not from the token or the SDK's
        // current access token.
        String aId = mId;
        return ((aId != null) && (!aId.isEmpty()));
    }

    @Override
    public String authUserId() {
        return mId;
    }

    @Override
    public String authUserToken() {
        return mToken;
    }

    @Override
    public String authUserEmail() {
        return mEmail;
    }

    // FacebookCallback methods

    @Override
    public void onSuccess(LoginResult aResult) {
        MOLog.info("FBClient.onSuccess");
        MOAuthListener aListener = mListener;
        // When no listener is set, the token is not stored either, so authLogined stays false
        // after a successful SDK login.
        if(aListener == null) {
            MOLog.info("FBClient.onSuccess: invalid listener");
            return;
        }

        // The user id and token are copied from the SDK access token; email is not requested here
        // and is left empty.
        AccessToken aToken = aResult.getAccessToken();
        mId     = aToken.getUserId();
        mToken  = aToken.getToken();
        mEmail  = "";

        aListener.authLoginSuccess(this);
    }

    @Override
    public void onCancel() {
        MOLog.info("FBClient.onCancel");
        MOAuthListener aListener = mListener;
        if(aListener == null) {
            MOLog.info("FBClient.onCancel: invalid listener");
            return;
        }

        aListener.authLoginCancelled(this);
    }

    @Override
    public void onError(FacebookException aException) {
        // A null exception still produces a failure callback, with an empty message.
        String aStr = "";
        if(aException != null) {
            aStr = aException.toString();
        }

        MOLog.info("FBClient.onError: " + aStr);
        MOAuthListener aListener = mListener;
        if(aListener == null) {
            MOLog.info("FBClient.onError: invalid listener");
            return;
        }

        // Error code 100102 marks failures reported by the SDK, while argument problems in
        // authLogin use 100103.
        MOError aError = new MOError(100102, aStr);
        aListener.authLoginFailure(this, aError);
    }

    // MOEventListener methods

    @Override
    public boolean eventTriggered(MOEvent aEvent) {
        // Events are ignored until pluginInit has completed, even though the listener is only
        // added at that point.
        if(!mInited) {
            return false;
        }

        if(aEvent == null) {
            return false;
        }

        String aName       = aEvent.getName();
        if((aName == null) || (aName.isEmpty())) {
            return false;
        }

        switch(aName) {
            // Billing start is accepted but logs nothing; only the end event produces a purchase
            // entry.
            case "event.platform.billing.start":
            {
                break;
            }

            case "event.platform.billing.end":
            {
                // Both a product and an Android Context are needed; if either is missing or has
                // the wrong type, nothing is logged.
                Object aObj = aEvent.get("arg.product");
                if((aObj == null) || (!(aObj instanceof MOProduct))) {
                    break;
                }
                
                MOProduct aProduct = (MOProduct)aObj;
                
                aObj = aEvent.get("arg.context");
                if((aObj == null) || (!(aObj instanceof Context))) {
                    break;
                }

                Context aContext = (Context)aObj;

                String aType = aProduct.getType();
                String aCY   = aProduct.getCurrencyCode();
                float aPrice = aProduct.getFloatPrice();
                // MyCard purchases are reported in USD at a fixed rate
                if("mycard".equals(aType)) {
                    aCY       = "USD";
                    // The product's float price is multiplied by the exchange constant from
                    // MOProduct, and the currency is forced to USD.
                    aPrice    = aProduct.getFloatPrice() * MOProduct.EX_MC_PT_USD;
                }
                
                MOLog.info("FBClient.eventTriggered:" + (aPrice) + ":" + aCY);
                AppEventsLogger aLogger = AppEventsLogger.newLogger(aContext);
                // The float is widened to double before BigDecimal.valueOf, so 0.99f is logged as
                // 0.9900000095367432; Currency.getInstance throws for a null or unknown currency
                // code.
                aLogger.logPurchase(BigDecimal.valueOf(aPrice), Currency.getInstance(aCY));
                break;
            }
        }

        // False is returned for every event, including ones that logged a purchase.
        return false;
    }

    // Class methods

    public String getAppId() {
        // Null until pluginInit gets past the SDK start.
        return mAppID;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppScheme() {
        return mAppScheme;
    }

    public String getAppLink() {
        return mAppLink;
    }
    
    /**
     * Each share or invite getter returns null until pluginInit has read that value.
     */
    public String getShartTitle() {
        return shareTitle;
    }
    
    public String getShartMessage() {
        return shareMsg;
    }
    
    public String getShartImage() {
        return shareImg;
    }
    
    public String getShartURL() {
        return shareURL;
    }
    
    public String getInviteTitle() {
        return inviteTitle;
    }
    
    public String getInviteMessage() {
        return inviteMsg;
    }

    // private functions

    private boolean init() {
        // This is the last step of pluginInit, so events reach eventTriggered only after a
        // successful init.
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.addListener(this);

        return true;
    }
}
