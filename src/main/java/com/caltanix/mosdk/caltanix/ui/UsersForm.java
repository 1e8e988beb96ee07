/*
 * Lists saved users and logs in the first one, either when Enter is pressed or automatically after
 * a countdown when arg.auto is true. With auto enter on, mSeconds starts at 5 and the pause button
 * is shown in place of settings. A daemon Timer then posts a platform slot message every second,
 * and each message comes back through slotHandled to onTimer. The add, close, row, settings, enter
 * and back actions all call onPause first; onPause stops the countdown and swaps pause for
 * settings. onStop unregisters the slot and cancels the timer. Login success is forwarded to the
 * plugin.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UsersForm extends MOForm implements MOConstants, MOAuthListener, MOSlotListener
{
	public UsersForm(MOActivity aActivity, HashMap<String,Object> aArgs)
	{
		super(aActivity);
		
		Context aContext=getContext();
		setContentView(MOUtil.getLayoutIdentifier(aContext,"mosdk_form_users"));
		
		boolean aAutoEnter=false;
		// Only a Boolean value counts; a missing key or a value of another type leaves auto enter
		// off.
		Object aObj=aArgs.get("arg.auto");
		if (aObj!=null && aObj instanceof Boolean)
			aAutoEnter=(Boolean)aObj;
		// With auto enter off, no timer is started, so the 0 is never counted down.
		mSeconds=((aAutoEnter)?5:0);
		
		final ImageButton aAdd=(ImageButton)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_add"));
		aAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				onAdd();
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
		
		UsersAdapter aAdapter=new UsersAdapter();
		final ListView aLV=(ListView)findViewById(MOUtil.getIdentifier(aContext,"mosdk_lv_items"));
		aLV.setAdapter(aAdapter);
		aLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aID)
			{
				onItem(aPosition);
			}
		});
		
		mPause=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_pause"));
		// Pause and settings are shown one at a time: pause while the countdown can run, settings
		// otherwise. onPause later swaps them.
		mPause.setVisibility((aAutoEnter)?View.VISIBLE:View.INVISIBLE);
		mPause.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View aView)
			{
				onPause();
			}
		});
		
		mSetting=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_setting"));
		mSetting.setVisibility((aAutoEnter)?View.INVISIBLE:View.VISIBLE);
		mSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View aView)
			{
				onSetting();
			}
		});
		
		mEnter=(Button)findViewById(MOUtil.getIdentifier(aContext,"mosdk_id_enter"));
		if (aAutoEnter)
			mEnter.setText(MOUtil.getLocalizedString(aContext,"mosdk_str_list_form_btn_enter_s",mSeconds));
		else
			mEnter.setText(MOUtil.getLocalizedString(aContext,"mosdk_str_list_form_btn_enter"));
		mEnter.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View aView)
			{
				onEnter();
			}
		});
		
		final Plugin aPlugin=Plugin.instance();
		aPlugin.initAuths(aActivity,this);
		
		final MOPlatform aPlatform=MOPlatform.instance();
		// The slot is registered whether or not auto enter is on, and onStop unregisters it in
		// both cases.
		aPlatform.slotRegister("slot.appin.timer",this);
		if (aAutoEnter)
		{
			// Ticks once per second; each tick is delivered to slotHandled
			TimerTask aTask=new TimerTask()
			{
				public void run()
				{
					aPlatform.slotMessage("slot.appin.timer",null);
				}
			};
			// A daemon timer does not keep the process alive. Its first tick comes one second
			// after scheduling and repeats every second after that.
			mTimer=new java.util.Timer(true);
			mTimer.schedule(aTask,1000,1000);
		}
	}
	
	@Override public void onStart()
	{
		super.onStart();
	}
	
	@Override public void onStop()
	{
		MOPlatform aPlatform=MOPlatform.instance();
		// Both halves of the countdown are torn down here. mTimer is set to null so that a later
		// onStop skips the cancel.
		aPlatform.slotUnregister("slot.appin.timer");
		
		if (mTimer!=null)
		{
			mTimer.cancel();
			mTimer=null;
		}
		
		super.onStop();
		MOLog.info("LV.onStop");
	}
	
	@Override public void authLoginSuccess(MOAuth aAuth)
	{
		Plugin aPlugin=Plugin.instance();
		// As in the provider list, a successful login is handed to the plugin with the current
		// activity.
		aPlugin.authLoginSuccess(getActivity(),aAuth);
	}
	
	@Override public void authLoginFailure(MOAuth aAuth, MOError aError)
	{
	}
	
	@Override public void authLoginCancelled(MOAuth aAuth)
	{
	}
	
	/**
	 * A provider's logout is only logged; it logs no one in.
	 */
	@Override public void authLogoutSuccess(MOAuth aAuth)
	{
		MOLog.info("authLogoutSuccess: "+aAuth.authUserId());
	}
	
	@Override public void authLogoutFailure(MOAuth aAuth, MOError aError)
	{
	}
	
	private void onAdd()
	{
		onPause();
		
		MOActivity aActivity=getActivity();
		// Adding an account pauses the countdown first and then opens LoginForm.
		aActivity.state(LoginForm.class,true);
	}
	
	private void onClose()
	{
		onPause();
		
		MOActivity aActivity=getActivity();
		// The activity is dismissed first, and then the plugin is told the login was cancelled.
		aActivity.dismiss();
		Plugin aAppin=Plugin.instance();
		aAppin.cancelLogin();
	}
	
	private void onItem(int aPosition)
	{
		onPause();
		
		Plugin aAppin=Plugin.instance();
		// The tapped user is looked up by position in the plugin's list, the same source
		// UsersAdapter reads, and is passed to AccountForm under arg.user.
		MOUser aUser=aAppin.getUserAt(aPosition);
		
		HashMap<String,Object> aArgs=new HashMap<String,Object>();
		aArgs.put("arg.user",aUser);
		getActivity().state(AccountForm.class,aArgs,true);
	}
	
	public void onPause()
	{
		// mPaused is never reset, so the body runs at most once per form. Later calls, such as the
		// one from onEnter after the final tick, do nothing.
		if (!mPaused)
		{
			mPaused=true;
			// Zeroing the count and restoring the plain Enter text removes the countdown from the
			// button. The timer is cancelled but kept, so onStop cancels it again.
			mSeconds=0;
			
			mPause.setVisibility(View.INVISIBLE);
			mSetting.setVisibility(View.VISIBLE);
			
			if (mTimer!=null)
				mTimer.cancel();
			mEnter.setText(MOUtil.getLocalizedString(getContext(),"mosdk_str_list_form_btn_enter"));
		}
	}
	
	private void onSetting()
	{
		onPause();
		getActivity().state(SettingForm.class,true);
	}

	public void onEnter()
	{
		onPause();
		
		Plugin aAppin=Plugin.instance();
		MOUser aUser;
		int aCount=aAppin.getUsersCount();
		// With no saved users, Enter only pauses. Otherwise the first user, shown in row 0, is
		// logged in by token.
		if (1<=aCount)
		{
			aUser=aAppin.getUserAt(0);
			if (aUser!=null)
				aAppin.tokenLogin(getActivity(),aUser);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		onPause();
	}
	
	@Override
	public void slotHandled(String aId, Map<String,Object> aArgs)
	{
		switch (aId)
		{
			// Only the timer slot is handled; any other id is ignored.
			case "slot.appin.timer":
				onTimer();
			break;
		}
	}
	
	/**
	 * Each tick decrements first, so 5 shows as 4, 3, 2, 1, 0 over five seconds; at 0 it calls
	 * onEnter. onEnter pauses, which cancels the timer, so it fires only once. A tick that was
	 * already running or queued when the user paused does nothing.
	 */
	public void onTimer()
	{
		if (mPaused)
			return;
		final int aSeconds=--mSeconds;
		mEnter.setText(MOUtil.getLocalizedString(getContext(),"mosdk_str_list_form_btn_enter_s",aSeconds));
			
		// The test is below 1 rather than equal to 0, so a count that is already at or below zero
		// still ends in onEnter.
		if (1>aSeconds)
			onEnter();
	}
	
	private Timer mTimer;
	/**
	 * mSeconds is the remaining countdown shown on the Enter button. mPaused becomes true on the
	 * first user action and stays true.
	 */
	private int mSeconds;
	private boolean mPaused;
	private Button mPause;
	private Button mSetting;
	private Button mEnter;
}
