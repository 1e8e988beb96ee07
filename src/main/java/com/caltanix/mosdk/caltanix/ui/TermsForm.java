/*
 * Shows the terms screen, which has two checkboxes that must both be ticked before the agree
 * button is enabled. Two link buttons open localized URLs in a MOWebForm, with this form as its
 * listener; the web form's back steps the activity back. Agree stores the agreement in Defaults
 * and then continues the login through the plugin's caseUseLogin. Disagree cancels the login
 * through the plugin. The back and close buttons start hidden and the back key does nothing here,
 * so the agree and disagree buttons are what move the flow on.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;
import com.caltanix.mosdk.ui.MOWebForm;

import java.util.HashMap;

public class TermsForm extends MOForm implements MOConstants, MOWebForm.Listener
{
	
	
	public TermsForm(MOActivity aActivity, HashMap<String,Object> aArgs)
	{
		super(aActivity);
		
		Context aContext=getContext();
		setContentView(MOUtil.getLayoutIdentifier(aContext,"mosdk_form_terms"));
		
		final ImageButton aBack=(ImageButton)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_back"));
		// The button starts hidden, so its click handler only matters if something makes it
		// visible.
		aBack.setVisibility(View.INVISIBLE);
		aBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onBackPressed();
			}
		});
		
		final ImageButton aClose=(ImageButton)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_close"));
		aClose.setVisibility(View.INVISIBLE);
		aClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onClose();
			}
		});
		
		final Button aLink1=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_more1"));
		aLink1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onLink1();
			}
		});
		
		final Button aLink2=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_more2"));
		aLink2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onLink2();
			}
		});
		
		final CheckBox aCheck1=(CheckBox)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_check1"));
		aCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton aButton, boolean aChecked)
			{
				onChecked1(aButton,aChecked);
			}
		});
		
		final CheckBox aCheck2=(CheckBox)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_check2"));
		aCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton aButton, boolean aChecked)
			{
				onChecked2(aButton,aChecked);
			}
		});
		
		final Button aDisgree=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_disagree"));
		aDisgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onDisagree();
			}
		});
		
		final Button aAgree=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_agree"));
		aAgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onAgree();
			}
		});
		// Kept so agreed() can restyle and enable the agree button when the checkbox state
		// changes; it starts disabled until both boxes are checked.
		mAgree=aAgree;
		// This call must come after mAgree is assigned, because agreed reads mAgree; in the other
		// order it would throw a NullPointerException.
		agreed(false);
		
	}
	
	@Override public void onStop()
	{
		super.onStop();
		MOLog.info("LoginForm.onStop");
	}
	
	/**
	 * The back key is swallowed: with an empty body, pressing back leaves this form on screen.
	 */
	@Override public void onBackPressed()
	{
	}
	
	/**
	 * When a linked page opens, its web form shows a back button but no close button, which steers
	 * the user to onBack below.
	 */
	@Override public void onCreate(MOWebForm aForm)
	{
		aForm.showBackButton(true);
		aForm.showCloseButton(false);
	}
	
	@Override public void onDestroy(MOWebForm aForm)
	{
	}
	
	@Override public void onBack(MOWebForm aForm)
	{
		// Steps the activity back from the web page; nothing else is done with the web form.
		aForm.getActivity().back();
	}
	
	@Override public void onClose(MOWebForm aForm)
	{
	}
	
	@Override public void onMessage(MOWebForm aForm, String aMessage)
	{
	}
	
	private void onClose()
	{
		
	}
	
	private void onChecked1(CompoundButton aButton, boolean aChecked)
	{
		mChecked1=aChecked;
		// Each listener stores its own flag and combines it with the other one. For example,
		// ticking box 1 while box 2 is clear gives false, so agree stays disabled; ticking box 2
		// afterwards gives true and enables it.
		agreed(mChecked2&aChecked);
	}
	
	private void onChecked2(CompoundButton aButton, boolean aChecked)
	{
		mChecked2=aChecked;
		agreed(mChecked1&aChecked);
	}
	
	private void agreed(boolean aAgreed)
	{
		Button aAgree=mAgree;
		// The drawable and the enabled state are both set from the same flag, so the button's look
		// and its clickability change together.
		aAgree.setBackgroundResource(MOUtil.getDrawableIdentifier(getContext(),(aAgreed?"mosdk_mo_agree":"mosdk_mo_disagree")));
		aAgree.setEnabled(aAgreed);
	}
	
	private void onLink1()
	{
		String aURL=MOUtil.getLocalizedString(getContext(),"mosdk_terms_url1");
		// A missing or empty localized URL makes the link do nothing instead of opening a web form
		// with no page.
		if (aURL==null || aURL.isEmpty())
			return;
		
		HashMap<String,Object> aArgs=new HashMap<String,Object>();
		// The web form receives this form under arg.listener together with the URL, so it has a
		// MOWebForm.Listener to report to.
		aArgs.put("arg.listener",this);
		aArgs.put("arg.url",aURL);
		getActivity().state(MOWebForm.class,aArgs,true);
	}
	
	private void onLink2()
	{
		// Works the same way as onLink1 but reads mosdk_terms_url2.
		String aURL=MOUtil.getLocalizedString(getContext(),"mosdk_terms_url2");
		if (aURL==null || aURL.isEmpty())
			return;
		
		HashMap<String,Object> aArgs=new HashMap<String,Object>();
		aArgs.put("arg.listener",this);
		aArgs.put("arg.url",aURL);
		getActivity().state(MOWebForm.class,aArgs,true);
	}
	
	private void onAgree()
	{
		// The agreement is stored first, and then the plugin continues the login with this
		// activity.
		Defaults.setTermsAgreed(getContext(),true);
		
		Plugin aPlugin=Plugin.instance();
		aPlugin.caseUseLogin(getActivity());
	}
	
	private void onDisagree()
	{
		
		Plugin aPlugin=Plugin.instance();
		// Disagreeing cancels the pending login through the plugin and writes nothing to Defaults.
		aPlugin.cancelLogin();
		
	}
	
	/**
	 * These hold the last state of each checkbox; each listener updates its own flag and reads the
	 * other.
	 */
	private boolean mChecked1;
	private boolean mChecked2;
	private Button mAgree;
}
