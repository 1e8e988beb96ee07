/*
 * Collects a feedback title and content, plus an image button whose picture is replaced on tap.
 * Confirm checks the trimmed title and the content in sequence, showing one message at the first
 * failure and otherwise passing both to findPassword. Reset clears the two text fields, and back
 * calls the activity's back().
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

public class FeedbackForm extends MOForm
{

private	EditText mETTitle;
private	EditText mETContent;
/**
 * Kept so onImage changes the same button that was tapped.
 */
private ImageButton mIBImage;

public 	FeedbackForm(MOActivity aActivity, HashMap<String, Object> aArgs)
	{
	super(aActivity);
Context aContext = getContext();
	setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_feedback"));
mETTitle = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_title"));
mETContent = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_content"));
ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
aBack.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onBackPressed();
	}
		});
ImageButton aIB = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_image"));
aIB.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	onImage();
	}
		});
mIBImage = aIB;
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
// The title is trimmed; the content is used as typed, so leading or trailing spaces remain.
String aTitle = mETTitle.getText().toString().trim();
String aContent = mETContent.getText().toString();
	// Order: title empty, title passes validUser, content empty, content passes validPhrase; the
	// first failure stops the chain.
	if (aTitle == null || aTitle.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_new_empty");
	else
	if (!MOUtil.validUser(aTitle))
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
	else
	if (aContent == null || aContent.isEmpty())
	MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_empty");
		else
		if (!MOUtil.validPhrase(aContent))
		MOUtil.infoMessageBS(aContext, "mosdk_str_i_email_invalid");
			else
			findPassword(aTitle, aContent);
	}
		});
	}

@Override
	public	void	onBackPressed()
	{
MOActivity aActivity = getActivity();
aActivity.back();
	}

private	void	onImage()
	{
ImageButton aIB = mIBImage;
// Each tap sets the same fixed drawable, so repeated taps change nothing further.
aIB.setImageResource(MOUtil.getDrawableIdentifier(getContext(), "mosdk_caltanix_icon_120"));
	}

private	void	onResset()
	{
// The image chosen through the image button is left as it is.
mETTitle.setText("");
mETContent.setText("");
	}

public	void	findPassword(String aTitle, String aContent)
	{
	}

}
