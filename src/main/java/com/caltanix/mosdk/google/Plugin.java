/*
 * Connects Google Sign-In and in-app billing to the SDK's plugin and auth interfaces. pluginInit
 * registers this object as an auth provider unless disabled by config, then requires a billing
 * public key, sets up Billing and hands it to the platform. Billing state and trade callbacks go
 * to the other package's Plugin singleton. For sign-in, authInit builds an auto-managed
 * GoogleApiClient bound to a FragmentActivity, and authLogin launches the sign-in activity. The
 * result comes back through pluginActivityResult, which stores id, token and email and notifies
 * the listener. authLogout signs out asynchronously, and onResult reports the outcome.
 */
package com.caltanix.mosdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;

import java.util.HashMap;
import java.util.Map;

public class Plugin
  implements MOConstants, MOPlugin, MOAuth
,GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
  /**
   * authLogin passes this request code to startActivityForResult. pluginActivityResult uses it to
   * recognise the sign-in result once billing has declined the result.
   */
  public final static int REQUEST_GOOGLE_SIGN_IN = 0x1234;
  
  /**
   * Set only after billing init succeeds. While it is true, pluginInit returns at once without
   * registering auth or billing again.
   */
  private boolean mInited = false;
  
  @Override
  public String pluginId() { return "com.caltanix.mosdk.google.Plugin"; };
  @Override
  public String pluginName() { return "Google Play Services"; };
  @Override
  public String pluginVersion() { return "29"; };
  @Override
  public String pluginInVersion() { return "1.0.10004"; };
  
  @Override
  public boolean pluginInit(Context aContext)
  {
    if(mInited) {
      MOLog.info("GoogleClient: re-inited");
      return true;
    }
    if(aContext == null) {
      MOLog.info("GoogleClient: invalid context");
      return false;
    }
    MOPlatform aPlatform = MOPlatform.instance();
    String aStr;
    aStr = aPlatform.getValue("mosdk_google_auth_enabled");
    // Auth is turned off only by the exact value "N". Any other value, null included, enables it,
    // because "N".equals(null) is false.
    if(false == "N".equals(aStr)) {
      if(false == aPlatform.addAuth(this)) {
        MOLog.info("GoogleClient: can not add auth");
        return false;
      };
      // Records that auth was added, so pluginDestory removes it only in that case.
      authEnabled = true;
    }
    aStr = aPlatform.getValue("mosdk_google_iab_public_key");
    // The billing key is required even when auth is disabled. Without it, init fails and mInited
    // stays false.
    if((null == aStr) || aStr.isEmpty()) {
      MOLog.info("GoogleClient: invalid iab public key");
      return false;
    }
    Billing aBilling = mBilling;
    Map<String,Object> aParams = new HashMap<>();
    aParams.put("arg.context", aContext);
    aParams.put("mosdk_google_iab_public_key", aStr);
    // 支付初始化
    if(false == aBilling.billingInit(aParams))
      return false;
    // The platform sees the billing object only after billingInit has succeeded.
    aPlatform.setBilling(aBilling);
    // Its callbacks go through the default plugin, which may have inited before this one.
    aBilling.setStateListener(com.caltanix.mosdk.caltanix.Plugin.instance());
    aBilling.setTradeListener(com.caltanix.mosdk.caltanix.Plugin.instance());
    mInited = true;
    MOLog.info("GoogleClient: inited");
    return true;
  }

  @Override
  public void pluginDestory()
  {
    MOPlatform aPlatform = MOPlatform.instance();
    // The platform's reference is dropped before the billing object is torn down.
    aPlatform.setBilling(null);
    Billing aBilling = mBilling;
    Map<String,Object> aParams = new HashMap<>();
    aBilling.billingDestroy(aParams);
    if(authEnabled) {
      aPlatform.removeAuth(this);
    }
    mInited = false;
    return ;
  }

  @Override
  public void pluginOnDestroy(Context aContext)
  {
    return ;
  }
  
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
  public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData)
  {
    Billing aBilling = mBilling;
    // Billing gets the first chance at every activity result, and a true result means billing
    // consumed it.
    if(aBilling.billingActivityResult(aActivity, aRequestCode, aResultCode, aData)) {
      return true;
    }
    // Returning false for other request codes tells the caller this plugin did not handle the
    // result.
    if(REQUEST_GOOGLE_SIGN_IN != aRequestCode)
      return false;
    GoogleSignInResult aResult = Auth.GoogleSignInApi.getSignInResultFromIntent(aData);
    MOAuthListener aListener = this.mListener;
    MOLog.info("google sign in result:" + aResult.isSuccess() + " r:" + aResultCode + " d:" + aData);
    // The sign-in result is still reported as handled, but without a listener the account data is
    // not stored.
    if(null == aListener) {
      MOLog.info("GoogleClient.pluginActivityResult: invalid listener");
      return true;
    }
    if(aResult.isSuccess()) {
      GoogleSignInAccount aAcc = aResult.getSignInAccount();
      if(null == aAcc) {
        MOError aError = new MOError(100102, "GoogleSignInAccount is null");
        aListener.authLoginFailure(this, aError);
        return true;
      }
      // These values persist until the next successful sign-in and are what authUserId,
      // authUserToken and authUserEmail return. Until then they are all "".
      mId = aAcc.getId();
      mToken = aAcc.getIdToken();
      mEmail = aAcc.getEmail();
      aListener.authLoginSuccess(this);
    } else {
      MOError aError = new MOError(100102, "GoogleSignInResult is not success");
      aListener.authLoginFailure(this, aError);
    }
    return true;
  }

  @Override
  public boolean pluginNewIntent(Activity aActivity, Intent aIntent)
  {
    return false;
  }

  // For MOAuth
  
  private Billing mBilling = new Billing();
  /**
   * Null until authInit succeeds and again after authDestroy. authInited depends only on this
   * field.
   */
  private GoogleApiClient mClient;
  private FragmentActivity mActivity;
  private String mId = "";
  private String mToken = "";
  private String mEmail = "";
  private MOAuthListener mListener;
  /**
   * Set in pluginInit when auth registration succeeds, and read by pluginDestory.
   */
  private boolean authEnabled;  

  @Override
  public String authId() { return "auth.google"; }
  
  @Override
  public String authName() { return "mosdk_google_str_title"; }
  
  @Override
  public String authVersion() { return "1.0.10001"; }
  
  @Override
  public String authIcon(SIZE aSize) {
    String rc = "";
    // Maps each size to an icon resource name. A size not covered here returns "".
    switch(aSize) {
    case SMALL:
      rc = "mosdk_google_icon_48";
      break;
      
    case MIDDLE:
      rc = "mosdk_google_icon_96";
      break;
      
    case LARGE:
      rc = "mosdk_google_icon_120";
      break;
    }
    return rc;
  }
  
  @Override
  public boolean authInit(Map<String,Object> aParams) {
    if(null == aParams) {
      MOLog.info("GoogleClient.authInit: invalid params");
      return false;
    }
    FragmentActivity aActivity;
    Object aObj;
    aObj = aParams.get("arg.fragment.activity");
    // Only a FragmentActivity will do, because enableAutoManage ties the client's connection to
    // that activity's lifecycle.
    if((null == aObj) || !(aObj instanceof FragmentActivity)) {
      MOLog.info("GoogleClient.authInit: invalid activity");      
      return false;
    }
    aActivity = (FragmentActivity)aObj;
    GoogleSignInOptions aOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestId()
        .build();
    // Auto-manage connects the client as the activity starts and disconnects it as it stops.
    // Connection failures are delivered to onConnectionFailed on this object.
    mClient = new GoogleApiClient.Builder(aActivity)
        .enableAutoManage(aActivity, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, aOptions)
        .build();
    mActivity = aActivity;
    MOLog.info("GoogleClient.authInit: inited");
    return true;
  }

  @Override
  public void authDestroy() {
    if(null != mClient) {
      // Ends the auto-management too, so authInit may tie a new client to the same activity.
      mClient.stopAutoManage(mActivity);
      mClient.disconnect();
      mClient = null;
      mActivity = null;
    }
    // The listener is cleared even when no client existed.
    mListener = null;
  }
  @Override
  public boolean authInited() {
    return null != mClient;
  }
  
  @Override
  public void setAuthListener(MOAuthListener aListener) {
    this.mListener = aListener;
  }

  @Override
  public MOAuthListener getAuthListener() {
    return this.mListener;
  }

  @Override
  public void authLogin(Map<String,Object> aParams) {
    Object aObj;
    FragmentActivity aActivity;
    MOAuthListener aListener = mListener;
    // Without a listener there is nowhere to report a failure, so the call only logs and returns.
    if(null == aListener) {
      MOLog.info("GoogleClient.authLogin: invalid listener");
      return ;
    }
    aObj = aParams.get("arg.fragment.activity");
    if((null == aObj) || !(aObj instanceof FragmentActivity)) {
      MOLog.info("FBClient.authLogin: invalid activity");
      MOError aError = new MOError(100103, "Invalid activity");
      aListener.authLoginFailure(this, aError);
      return ;
    }
    aActivity = (FragmentActivity)(aObj);
    GoogleApiClient aClient = this.mClient;
    if(null == aClient) {
      MOError aError = new MOError(100102, "GoogleClient is not inited");
      aListener.authLoginFailure(this, aError);
      return;
    }
    // A login attempted before the auto-managed connection finishes fails here. It is not queued
    // for later.
    if(!aClient.isConnected()) {
      MOError aError = new MOError(100102, "GoogleClient is not connected");
      aListener.authLoginFailure(this, aError);
      return;
    }
    Intent aIntent = Auth.GoogleSignInApi.getSignInIntent(aClient);
    // The result is expected to reach pluginActivityResult with REQUEST_GOOGLE_SIGN_IN.
    aActivity.startActivityForResult(aIntent, REQUEST_GOOGLE_SIGN_IN);
    return ;
  }
  
  @Override
  public void authLogout() {
    MOAuthListener aListener = mListener;
    if(null == aListener) {
      MOLog.info("GoogleClient.authLogout: invalid listener");      
      return;
    }
    GoogleApiClient aClient = mClient;
    if(null == aClient) {
      MOError aError = new MOError(100102, "GoogleClient is not inited");
      // A missing client is reported through the login-failure callback.
      aListener.authLoginFailure(this, aError);
      return;
    }
    mListener = aListener;
    // Sign-out completes asynchronously, and its Status is delivered to onResult on this object.
    Auth.GoogleSignInApi.signOut(aClient)
        .setResultCallback(Plugin.this);
  }
  
  @Override
  public boolean authLogined()
  {
    // Always false. The stored id and token are not checked.
    return false;
  }
  @Override
  public String authUserId()
  {
    return mId;
  }

  @Override
  public String authUserToken()
  {
    return mToken;
  }

  @Override
  public String authUserEmail()
  {
    return mEmail;
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult aResult) {
    // Only logs. No listener is told about connection problems, so they show up later as a "not
    // connected" login failure.
    if(aResult.isSuccess())
      MOLog.info("google sign in ready");
    else
      MOLog.info(aResult.getErrorMessage());
  }

  /**
   * Sign-out result; it uses whatever listener is set when the callback runs, and is only logged
   * when none is.
   */
  @Override
  public void onResult(@NonNull Status aStatus) {
    MOAuthListener aListener = mListener;
    if(null == aListener) {
      MOLog.info("GoogleClient.onResult: invalid listener");
      return;
    }
    if(aStatus.isSuccess()) {
      aListener.authLogoutSuccess(this);
    } else {
      MOError aError = new MOError(100102, "GoogleClient: " + aStatus.getStatusMessage());
      aListener.authLogoutFailure(this, aError);
    }
  }

}
