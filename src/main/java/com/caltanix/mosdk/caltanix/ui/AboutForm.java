/*
 * Builds the about screen: it shows the platform version and lists the registered plugins through
 * an AboutAdapter. The on-screen back button and the system back both end in the activity's
 * back().
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class AboutForm extends MOForm
{

public	AboutForm(MOActivity aActivity, HashMap<String, Object> aArgs)
	{
	super(aActivity);
Context aContext = getContext();
	setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_about"));
ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
aBack.setOnClickListener(new View.OnClickListener()
		{
	@Override
	public void	onClick(View aView)
	{
	// Routes through onBackPressed so both back paths share one behaviour.
	onBackPressed();
	}
		});
MOPlatform aPlatform = MOPlatform.instance();
TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_ver"));
aTV.setText(aPlatform.getVersion());
// The adapter reads the platform itself, so it needs no arguments.
AboutAdapter aAdapter = new AboutAdapter();
ListView aLV = (ListView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_lv_items"));
aLV.setAdapter(aAdapter);
	}

@Override
	public	void	onBackPressed()
	{
MOActivity aActivity = getActivity();
	aActivity.back();
	}

}
