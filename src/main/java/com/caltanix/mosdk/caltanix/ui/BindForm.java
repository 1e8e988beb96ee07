/*
 * Lets a guest or quick account, passed under "arg.user", be bound to a new named account. It
 * shows the account's icon and name, collects a name, the password twice and an email, and checks
 * them in a fixed order. It then digests the password and hands everything to Plugin.bind, but
 * only when a login listener exists. If the argument is invalid, the form only logs, the text
 * fields stay null and no handler is set.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class BindForm extends MOForm
									implements MOConstants
{

/**
 * Assigned only in the valid-user branch; the reset and join handlers that read them are installed
 * there too.
 */
private	EditText	mETUser;
private	EditText	mETPwd1;
private	EditText	mETPwd2;
private	EditText	mETEmail;

public	BindForm(MOActivity aActivity, HashMap<String, Object> aArgs)
	{
	super(aActivity);
Context aContext = getContext();
	setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_bind"));
Object aObj = aArgs.get("arg.user");
	if (aObj == null || (!(aObj instanceof MOUser)))
	MOLog.info("AccountForm.<init>: invalid user");
	else
		{
MOUser aUser = (MOUser) aObj;
ImageView aFace = (ImageView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
	// Same icon rules as AccountForm, at the 48 size; a quick account bound to neither provider
	// keeps the layout's image.
	if (aUser.isGuestAccount())
	aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_g_48"));
		else
			if (aUser.isQuickAccount())
				{
				if (aUser.isFacebookBound())
				aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_facebook_icon_48"));
				else
					if (aUser.isGoogleBound())
					aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_google_icon_48"));
				}
			else
			aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_48"));
TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_user"));
aTV.setTextColor(MOUtil.getColor(aContext, "mosdk_view_list_item_name_cr2"));
aTV.setText(MOUtil.getDisplayName(aContext, aUser));
mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
mETPwd1 = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd1"));
mETPwd2 = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd2"));
mETEmail = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_email"));
ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
aBack.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onBackPressed();
	}
		});
Button aReset = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_reset"));
aReset.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	mETUser.setText("");
	mETPwd1.setText("");
	mETPwd2.setText("");
	mETEmail.setText("");
	}
		});
Button aJoin = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_join"));
aJoin.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
// Only the name is trimmed; passwords and email are used exactly as typed, so surrounding spaces
// count.
String aName = mETUser.getText().toString().trim();
String aPwd1 = mETPwd1.getText().toString();
String aPwd2 = mETPwd2.getText().toString();
String aEmail = mETEmail.getText().toString();
	// The checks run in order and stop at the first failure, showing one message: name empty, name
	// valid, first password empty, password level, second password empty, passwords match, email
	// empty, email valid. For example, matching passwords with an empty email shows only the
	// email-empty message.
	if (aName == null || aName.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_new_empty");
	else
	if (!MOUtil.validUser(aName))
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
	else
	if (aPwd1 == null || aPwd1.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_empty");
		else
		if (!MOUtil.validPasswordLevel(aPwd1))
		MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd1_invalid");
			else
			if (aPwd2 == null || aPwd2.isEmpty())
			MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd2_empty");
				else
				if (!aPwd1.equals(aPwd2))
				MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd2_n_match");
					else
					if (aEmail == null || aEmail.isEmpty())
					MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_empty");
						else
						if (!MOUtil.validEmail(aEmail))
						MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_invalid");
							else
								{
							// The password is digested before the final check, and only the digest
							// is passed on to bind.
							String aPwdD = MOUtil.digest(aPwd1);
								if (!MOUtil.validPassword(aPwdD))
								MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_or_pwd_error");
								else
								bind(aUser.getID(), aName, aPwdD, aEmail);
								}
	}
		});
		}
	}

@Override
	public	void	onBackPressed()
	{
MOActivity aActivity = getActivity();
aActivity.back();
	}

private	void	bind(String aUid, String aName, String aPassword, String aEmail)
	{
MOPlatform aPlatform = MOPlatform.instance();
MOLoginListener aListener = aPlatform.getLoginListener();
	// Without a login listener the request is dropped and only logged.
	if (aListener == null)
	MOLog.info("BindView.bind: invalid listener");
else
	{
Plugin aAppin = Plugin.instance();
aAppin.bind(getActivity(), aUid, aName, aPassword, aEmail);
	}
	}

}
