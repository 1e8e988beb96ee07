/*
 * Holds an account-name field and a phrase field. Confirm checks the trimmed name and then the
 * phrase, showing a single message at the first failure and otherwise passing both values to
 * findPassword. Reset clears both fields, and back switches to LoginForm through state() instead
 * of calling back().
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class FPForm extends MOForm
{

private	EditText mETUser;
private	EditText mETPhrase;

public 	FPForm(MOActivity aActivity, HashMap<String, Object> aArgs)
	{
	super(aActivity);
Context aContext = getContext();
	setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_fp"));
// Fields are kept so the confirm and reset handlers can read and clear them later.
mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
mETPhrase = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_phrase"));
ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
aBack.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onBackPressed();
	}
		});
ImageButton aIB = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_phrase"));
aIB.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onPhrase();
	}
		});
Button aReset = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_reset"));
aReset.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onResset();
	}
		});
Button aConfirm = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_confirm"));
aConfirm.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
String aName = mETUser.getText().toString().trim();
String aPhrase = mETPhrase.getText().toString();
	// Order: name empty, name passes validUser, phrase empty, phrase passes validPhrase; only the
	// first failing check shows its message.
	if (aName == null || aName.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_new_empty");
	else
	if (!MOUtil.validUser(aName))
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
	else
	if (aPhrase == null || aPhrase.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_empty");
		else
		if (!MOUtil.validPhrase(aPhrase))
		MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_invalid");
			else
			findPassword(aName, aPhrase);
	}
		});
	}

@Override
	public	void	onBackPressed()
	{
MOActivity aActivity = getActivity();
// Unlike the other forms, this one switches straight to LoginForm rather than popping the previous
// form.
aActivity.state(LoginForm.class);
	}

private	void	onPhrase()
	{
	}

/**
 * Clears only the two text fields.
 */
private	void	onResset()
	{
mETUser.setText("");
mETPhrase.setText("");
	}

public	void	findPassword(String aName, String aPhrase)
	{
	}

}
