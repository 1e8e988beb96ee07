/*
 * Shows a list of sign-in providers and starts a login with the one the user taps. The constructor
 * loads the layout and wires the back button to onBackPressed. It hands this form to the plugin's
 * auth setup and fills the list through a TAAdapter. A tap turns the row position into an id from
 * the platform's auth id array and passes it to the plugin's authLogin. Of the auth callbacks,
 * only a login success is acted on: it is forwarded to the plugin with the current activity.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class TAListForm extends MOForm implements MOConstants, MOAuthListener
{
	public TAListForm(MOActivity aActivity, HashMap<String,Object> aArgs)
	{
		super(aActivity);
		
		Context aContext=getContext();
		setContentView(MOUtil.getLayoutIdentifier(aContext,"mosdk_form_talist"));
		
		final ImageButton aBack=(ImageButton)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_back"));
		aBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onBackPressed();
			}
		});
		
		final Plugin aPlugin=Plugin.instance();
		// This form is passed as the MOAuthListener before the list is wired, so the callbacks
		// below are in place before any row can start a login.
		aPlugin.initAuths(aActivity,this);
		
		TAAdapter aAdapter=new TAAdapter();
		final ListView aLV=(ListView)findViewById(MOUtil.getIdentifier(aContext,"mosdk_lv_items"));
		aLV.setAdapter(aAdapter);
		aLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aID)
			{
				MOPlatform aPlatform=MOPlatform.instance();
				String[] aIds=aPlatform.getAuthIds();
				// The row position indexes getAuthIds directly, so the adapter's rows must come in
				// the same order as this array; a position past its end throws
				// ArrayIndexOutOfBoundsException.
				String aId=aIds[aPosition];
				aPlugin.authLogin(getActivity(),aId);
			}
		});
		
	}
	
	@Override public void onStop()
	{
		super.onStop();
		MOLog.info("TAListForm.onStop");
	}
	
	@Override public void onBackPressed()
	{
		// Back is handled by asking the activity to step back rather than by closing this form
		// itself.
		getActivity().back();
	}
	
	@Override public void authLoginSuccess(MOAuth aAuth)
	{
		MOLog.info("authLoginSuccess: "+aAuth.authUserId());
		Plugin aPlugin=Plugin.instance();
		// The plugin is given the activity along with the auth so it can continue the flow from
		// there.
		aPlugin.authLoginSuccess(getActivity(),aAuth);
	}
	
	@Override public void authLoginFailure(MOAuth aAuth, MOError aError)
	{
	       
	}
	
	@Override public void authLoginCancelled(MOAuth aAuth)
	{
	       
	}
	
	@Override public void authLogoutSuccess(MOAuth aAuth)
	{
	       
	}
	
	@Override public void authLogoutFailure(MOAuth aAuth, MOError aError)
	{
	       
	}
	
}
