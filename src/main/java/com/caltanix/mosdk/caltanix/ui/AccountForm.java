/*
 * Shows the single account passed under "arg.user" and arranges its buttons by two flags: whether
 * the activity runs in the "case.user.center" case, and whether the account is a guest or quick
 * account that can be bound. Logout removes the account from Plugin, saves the list, then switches
 * to UsersForm or LoginForm before notifying the logout listener. Enter performs a token login,
 * Bind pushes BindForm with the same user, and Setting pushes SettingForm. If the argument is
 * missing or not an MOUser, the form only logs, mUser stays null and no click handler is
 * installed.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOLogoutListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class AccountForm extends MOForm
									implements MOConstants
{

/**
 * Set only when the argument is a valid MOUser; all handlers that read it are installed in that
 * same branch, so they never see null.
 */
private MOUser mUser;

public	AccountForm(MOActivity aActivity, HashMap<String, Object> aArgs)
	{
	super(aActivity);
Context aContext = getContext();
	setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_account"));
Object aObj = aArgs.get("arg.user");
	if (aObj == null || (!(aObj instanceof MOUser)))
	MOLog.info("AccountForm.<init>: invalid user");
	else
		{
MOUser aUser = (MOUser) aObj;
// In user-center mode the close and setting buttons are shown and back and enter are hidden;
// otherwise the reverse.
boolean aIsUC = "case.user.center".equals(aActivity.getCase());
mUser = aUser;
// Guest and quick accounts can be bound: they get the bind button instead of logout and the cr2
// name colour.
boolean aCanBind = mUser.isGuestAccount() || mUser.isQuickAccount();
ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
aBack.setVisibility(aIsUC ? View.INVISIBLE : View.VISIBLE);
aBack.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onBackPressed();
	}
		});
ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
aClose.setVisibility(aIsUC ? View.VISIBLE : View.INVISIBLE);
aClose.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onClose();
	}
		});
TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_title"));
String aTitle;
	// Title order: guest first, then quick ("ta"), otherwise "mo".
	if (mUser.isGuestAccount())
	aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_guest");
	else
		{
		if (mUser.isQuickAccount())
		aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_ta");
		else
		aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_mo");
		}
aTV.setText(aTitle);
ImageView aFace = (ImageView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
	// A quick account bound to neither Facebook nor Google gets no image here and keeps whatever
	// the layout sets.
	if (mUser.isGuestAccount())
	aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_g_120"));
	else
		if (mUser.isQuickAccount())
			{
			if (mUser.isFacebookBound())
			aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_facebook_icon_120"));
			else
				if (mUser.isGoogleBound())
				aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_google_icon_120"));
			}
		else
		aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_120"));
TextView aTV1 = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_user"));
aTV1.setTextColor(MOUtil.getColor(aContext, aCanBind ? "mosdk_view_list_item_name_cr2" : "mosdk_view_list_item_name_cr1"));
aTV1.setText(MOUtil.getDisplayName(aContext, mUser));
Button aLogout = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_logout"));
aLogout.setVisibility(aCanBind ? View.INVISIBLE : View.VISIBLE);
aLogout.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onLogout();
	}
		});
Button aBind = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_bind"));
aBind.setVisibility(aCanBind ? View.VISIBLE : View.INVISIBLE);
aBind.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onBind();
	}
		});
Button aEnter = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_enter"));
aEnter.setVisibility(aIsUC ? View.INVISIBLE : View.VISIBLE);
aEnter.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onEnter();
	}
		});
Button aSetting = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_setting"));
aSetting.setVisibility(aIsUC ? View.VISIBLE : View.INVISIBLE);
aSetting.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onSetting();
	}
		});
		}
	}

@Override
	public	void	onBackPressed()
	{
MOActivity aActivity = getActivity();
	// When the activity reports it cannot go back, the press is ignored.
	if (aActivity.canBack())
	aActivity.back();
	}

private	void	onClose()
	{
MOActivity aActivity = getActivity();
aActivity.dismiss();
	}

private	void	onBind()
	{
HashMap<String, Object> aArgs = new	HashMap<String, Object>();
// BindForm reads the user from this same key.
aArgs.put("arg.user", mUser);
MOActivity aActivity = getActivity();
aActivity.state(BindForm.class, aArgs, true);
	}

private	void	onLogout()
	{
MOActivity aActivity = getActivity();
String aID = mUser.getID();
Plugin aAppin = Plugin.instance();
// The user is removed before the current user is checked, and saveUsers runs after both changes so
// the stored list reflects the removal.
aAppin.removeUser(aID);
MOUser aCurrent = aAppin.getUser();
	// A logged-out current user is no longer the current one, nor saved as the last user.
	if ((aCurrent != null) && aID.equals(aCurrent.getID()))
	aAppin.setUser((MOUser) null);
aAppin.saveUsers(aActivity);
int aCount = aAppin.getUsersCount();
	// The next form depends on the remaining count: one or more users left shows UsersForm, zero
	// shows LoginForm; both branches call clear first.
	if (aCount > 0)
		{
	aActivity.clear();
	aActivity.state(UsersForm.class);
		}
	else
		{
	aActivity.clear();
	aActivity.state(LoginForm.class);
		}
MOPlatform aPlatform = MOPlatform.instance();
// The listener is told only after the form has switched; with no listener the logout still happens
// and is only logged.
MOLogoutListener aListener = aPlatform.getLogoutListener();
	if (aListener == null)
	MOLog.info("LoginView.guestLogin: invalid listener");
else
	if (aListener != null)
	aListener.logoutSuccess(aID);
	}

private	void	onEnter()
	{
MOPlatform aPlatform = MOPlatform.instance();
// Token login with the shown user is attempted only while a login listener is registered;
// otherwise nothing is sent.
MOLoginListener aListener = aPlatform.getLoginListener();
	if (aListener == null)
	MOLog.info("LoginView.login: invalid listener");
else
	{
Plugin aAppin = Plugin.instance();
aAppin.tokenLogin(getActivity(), mUser);
	}
	}

private	void	onSetting()
	{
MOActivity aActivity = getActivity();
aActivity.state(SettingForm.class, true);
	}

}
