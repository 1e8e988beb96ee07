/*
 * Hosts a stack of MOForm dialogs for one named case and passes its lifecycle events to
 * StateListeners kept in a static list shared by every instance. start puts the case name, and
 * optionally a Bundle, in the launching intent. onCreate applies the configured orientation,
 * records itself as the current activity and tells listeners only when a case is present. state
 * builds the next form by reflection from the class stored under "arg.class", either hiding the
 * front form onto mStack or dismissing it, and back pops that stack. A single static loading
 * dialog is shown and hidden apart from any instance.
 */
package com.caltanix.mosdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Vector;

/**
 * <p>Description: MOSDK Activity</p>
 *
 */
public class MOActivity extends FragmentActivity implements MOConstants
{
	/**
	 * Intent extra key for the Bundle given to start(Context, String, Bundle).
	 */
	public static final String CASE_PARAMS = "case.params";
    /**
     * Intent extra key for the case name; onCreate reads it back into mCase.
     */
    public static final String CASE_NAME = "case";

	public static final String TYPE_MC_BILLING = "mycard.billing";
	public static final String TYPE_MC_INGAME = "mycard.ingame";
	public static final String TYPE_MC_MEMBER = "mycard.member";

	public static final String VIEW_MC_INGAME = "view.mycard.ingame";
	public static final String VIEW_MC_CARDS = "view.mycard.cards";
	public static final String VIEW_MC_CARD = "view.mycard.card";
	
	/**
	 * The most recently created instance. It is set in onCreate and cleared in that instance's
	 * onDestroy, so it is null while no activity is alive.
	 */
	private static MOActivity gActivity;
	/**
	 * The one loading dialog of showLoading, shared across instances; isLoading reports only
	 * whether this reference is set, not whether the dialog is still on screen.
	 */
	private static Dialog gDialog;
	/**
	 * Case name from the launching intent; stays null when the extra is missing or empty, and
	 * becomes "" after dismiss.
	 */
	private String mCase;
	/**
	 * Form currently in front; state and hideForm set it to null before showing or dismissing
	 * anything.
	 */
	private MOForm mForm;
    /**
     * Forms hidden by pushed state calls, oldest at index 0, so back restores them last in, first
     * out.
     */
    private Vector<MOForm> mStack;

    /**
     * <p>MOActivity State Listener</p>
     */
	public interface StateListener
	{
		/**
		 * The boolean result is ignored, and this is called only when the launching intent carries
		 * a non-empty case.
		 */
		boolean onCreate(MOActivity aActivity, Bundle aSavedInstanceState);
		/**
		 * Returning true stops later listeners and skips super.onActivityResult; onNewIntent below
		 * follows the same rule.
		 */
		boolean onActivityResult(MOActivity aActivity, int aRequestCode, int aResultCode, Intent aData);
		boolean onNewIntent(MOActivity aActivity, Intent aIntent);
		void onConfigurationChanged(MOActivity aActivity, Configuration aNewConfig);
		void onDestroy(MOActivity aActivity);
		void onPause(MOActivity aActivity);
		void onResume(MOActivity aActivity);
	}

    /**
     * Static, so listeners registered once receive events from every instance, in registration
     * order.
     */
    private static Vector<StateListener> gListeners = new Vector<>();

    /**
     * Overwrites unconditionally; onDestroy clears it only when it still points at the instance
     * being destroyed.
     */
    public static void setActivity(MOActivity aActivity)
    {
        gActivity = aActivity;
    }
    
    public static MOActivity getActivity()
    {
    	return gActivity;
    }
    
    public static boolean isActivitySet()
    {
    	return (null!=gActivity);
    }
    
    /**
     * Nulls are ignored, but duplicates are not checked, so a listener added twice is called twice
     * per event.
     */
    public static void addListener(StateListener aListener)
    {
    	if (null!=aListener)
    	{
    		gListeners.addElement(aListener);
    	}
    }
    
    /**
     * Vector.removeElement removes only the first equal entry, so a listener added twice needs two
     * calls.
     */
    public static void removeListener(StateListener aListener)
    {
    	if (null!=aListener)
    	{
    		gListeners.removeElement(aListener);
    	}
    }

	public static void start(Context aContext, String aCase)
	{
		Intent aIntent = new Intent(aContext, MOActivity.class);
		aIntent.putExtra(CASE_NAME, aCase);
    	aContext.startActivity(aIntent);
	}

	/**
	 * Same as start(Context, String), with aParams also stored under CASE_PARAMS.
	 */
	public static void start(Context aContext, String aCase, Bundle aParams)
	{
		Intent aIntent = new Intent(aContext, MOActivity.class);
		aIntent.putExtra(CASE_NAME, aCase);
		aIntent.putExtra(CASE_PARAMS, aParams);
		aContext.startActivity(aIntent);
	}

	@Override
	public void onCreate(Bundle aBundle) 
    {
		super.onCreate(aBundle);
		// Window features must be requested before setContentView, which is why this precedes the
		// layout call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除App标题
		// 设置横屏或竖屏
		MOPlatform aCore = MOPlatform.instance();
		// SCREEN_ORIENTATION_BEHIND follows the activity underneath; it is replaced only when the
		// platform value passes MOUtil.isDigits, so an empty or non-numeric value keeps this
		// default.
		int aOrient = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
		String aOrientation = aCore.getValue("mosdk_app_screen_modifiers");
		if ((null!=aOrientation) && (!aOrientation.isEmpty()) && (MOUtil.isDigits(aOrientation)))
		{
			aOrient = MOUtil.intValue(aOrientation, 0);
		}
		MOLog.info("MOActivity orient: " + aOrient);
		setRequestedOrientation(aOrient);
		setContentView(MOUtil.getLayoutIdentifier(this, "mosdk_platform_activity"));
        // Created before listeners run, since a listener's onCreate may call state, which pushes
        // into this stack.
        mStack = new Vector<>();
    	// Set before dispatch so getActivity() already returns this inside each listener's
    	// onCreate.
    	setActivity(this);
        
        Intent aIntent = getIntent();
        String aCase = aIntent.getStringExtra(CASE_NAME);
        // Without a case, listeners get no onCreate, yet they still receive this instance's later
        // pause, resume and destroy events.
        if ((null!=aCase) && (!aCase.isEmpty()))
        {
        	mCase = aCase;
            Vector<StateListener> aListeners = gListeners;
            int aCount = aListeners.size();
            for (int aIndex=0; aIndex<aCount; ++aIndex)
            {
            	StateListener aListener = aListeners.elementAt(aIndex);
            	aListener.onCreate(this, aBundle);
            }
        }
        else
        {
        	MOLog.info("MOActivity.onCreate: invalid case");
        }
    }
	
    @Override
    public void onDestroy()
    {
    	// Forms are dialogs attached to this activity, so they are dismissed before listeners and
    	// the framework tear it down.
    	hideForm();
    	
        // A copy, as a listener may remove itself here (the Facebook share does).
        Vector<StateListener> aListeners = new Vector<>(gListeners);
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	aListener.onDestroy(this);
        }
        
    	// Cleared before super.onDestroy so getActivity() never returns a destroyed instance; a newer
    	// instance stays.
    	if (this==gActivity)
    	{
    		setActivity(null);
    	}
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	// Unlike onDestroy, super runs before the listeners here and in onResume and
    	// onConfigurationChanged.
    	super.onPause();
        Vector<StateListener> aListeners = gListeners;
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	aListener.onPause(this);
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        Vector<StateListener> aListeners = gListeners;
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	aListener.onResume(this);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration aConfig)
    {
    	super.onConfigurationChanged(aConfig);
        Vector<StateListener> aListeners = gListeners;
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	aListener.onConfigurationChanged(this, aConfig);
        }
    }
    
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        // The first listener returning true consumes the result.
        Vector<StateListener> aListeners = gListeners;
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	if (aListener.onActivityResult(this, aRequestCode, aResultCode, aData))
        	{
        		return;
        	}
        }
    	super.onActivityResult(aRequestCode, aResultCode, aData);
    }
    
    @Override
    protected void onNewIntent(Intent aIntent)
    {
        Vector<StateListener> aListeners = gListeners;
        int aCount = aListeners.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	StateListener aListener = aListeners.elementAt(aIndex);
        	if (aListener.onNewIntent(this, aIntent))
        	{
        		return;
        	}
        }
    	super.onNewIntent(aIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first back key down is consumed without calling super, so the key press is not
		// passed on to the default handling; only repeats of a held key reach super.
		if ((KeyEvent.KEYCODE_BACK == keyCode) && (event.getRepeatCount() == 0))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    public void state(Class<?> aFormClass)
    {
    	// A fresh map holding just the class; the current form is dismissed rather than pushed.
    	HashMap<String, Object> aArgs = new HashMap<>();
    	aArgs.put("arg.class", aFormClass);
        state(aArgs, false);
    }
    
    public void state(Class<?> aFormClass, boolean aPushed)
    {
    	HashMap<String, Object> aArgs = new HashMap<>();
    	aArgs.put("arg.class", aFormClass);
        state(aArgs, aPushed);
    }

    public void state(Class<?> aFormClass, HashMap<String, Object> aArgs)
    {
        if (null==aArgs)
        {
        	MOLog.info("MOActivity.state: invalid arguments");
        }
        else
        {
        	// The caller's map is changed in place: "arg.class" is written into it and the same
        	// map is passed to the form's constructor. A null map only logs.
        	aArgs.put("arg.class", aFormClass);
            state(aArgs, false);
        }
    }
    
    public void state(Class<?> aFormClass, HashMap<String, Object> aArgs, boolean aPushed)
    {
        if (null==aArgs)
        {
        	MOLog.info("MOActivity.state: invalid arguments");
        }
        else
        {
        	aArgs.put("arg.class", aFormClass);
            state(aArgs, aPushed);
        }
    }
    
	@SuppressWarnings("unchecked")
    public boolean state(HashMap<String, Object> aArgs, boolean aPushed)
    {
        if (null==aArgs)
        {
        	MOLog.info("MOActivity.state: invalid arguments");
            return false ;
        }
        Object aObj = aArgs.get("arg.class");
        if ((null==aObj) || (!(aObj instanceof Class<?>)))
        {
        	MOLog.info("MOActivity.state: invalid class");
            return false;
        }
        Class<?> aNewClass = (Class<?>)aObj;
        if (!MOForm.class.isAssignableFrom(aNewClass))
        {
        	MOLog.info("MOActivity.state: invalid form class - " + aNewClass.getName());
            return false; 
        }
        MOForm aForm = mForm;
        // A front form that is not showing is neither pushed nor dismissed; it is only dropped by
        // the next line.
        if ((null!=aForm) && (aForm.isShowing()))
        {
        	if (aPushed)
        	{
        		aForm.hide();
        		mStack.addElement(aForm);
        	}
        	else
        	{
        		aForm.dismiss();
        	}
        }
        // Cleared first so a failed construction does not leave mForm pointing at a form that is
        // already hidden or dismissed.
        mForm = null;
        try
        {
            // Needs a public constructor whose parameter types are exactly the runtime classes,
            // e.g. (MOActivity, HashMap) as MOProgressForm declares; a subclass of this activity
            // or a LinkedHashMap argument makes the lookup fail unless the form declares those
            // exact types.
            Constructor<?> ctor = aNewClass.getConstructor(getClass(), aArgs.getClass());
            aForm = (MOForm)ctor.newInstance(this, aArgs); 
            mForm = aForm;
            aForm.show();
            return true;
        }
        catch(Exception e)
        {
        	MOLog.info("MOActivity.state: newInstance - " + e);
        }
        return false;
    }

    public boolean canBack()
    {
    	// True while back has a pushed form to restore.
    	return !mStack.isEmpty();
    }

    /**
     * Dismisses the current form and reshows the most recently pushed one. For example, with 3
     * stacked forms, index 2 is popped. A null current form is skipped.
     */
    public void back()
    {
        Vector<MOForm> aStack = mStack;
        if (aStack.isEmpty())
        {
        	MOLog.info("MOActivity.state: empty stack");
        }
        else
        {
        	MOForm aForm = mForm;
        	if (null!=aForm)
        	{
        		// The popped form then replaces it in mForm; the dismissed one is not kept
        		// anywhere.
        		aForm.dismiss();
        	}
            int aIndex = aStack.size() - 1;
            aForm = aStack.elementAt(aIndex);
            aStack.removeElementAt(aIndex);
            MOLog.info("MOActivity.back: " + aIndex + " " + aForm.getClass().getName());
            mForm = aForm;
            aForm.show();
        }
    }
    
    public void clear()
    {
        // Dismisses the front form and every stacked one, then empties the stack, so canBack is
        // false afterwards.
        MOForm aForm = mForm;
        if (null!=aForm)
        {
        	aForm.dismiss();
        	mForm = null;
        }
        Vector<MOForm> aStack = mStack;
        int aCount = aStack.size();
        for (int aIndex=0; aIndex<aCount; ++aIndex)
        {
        	aForm = aStack.elementAt(aIndex);
        	aForm.dismiss();
        }
        aStack.clear();
    }

    /**
     * Dismisses the current form and the stacked ones, shown or hidden, but keeps the stack
     * contents. Use clear() to discard them.
     */
    public void hideForm()
    {
        MOForm aForm = mForm;
        mForm = null;
        // The front form is dismissed only if showing, while the stacked forms below are dismissed
        // whatever their state.
        if ((null!=aForm) && (aForm.isShowing()))
        {
        	aForm.dismiss();
        }
        Vector<MOForm> aStack = mStack;
        int aCount = aStack.size();
        if (0!=aCount)
        {
            for (int aIndex=0; aIndex<aCount; ++aIndex)
            {
            	aForm = aStack.elementAt(aIndex);
                if (null!=aForm)
                {
                	aForm.dismiss();
                }
            }
        }
    }

    public static void showLoading(Context aContext, String aMessage)
    {
    	// A null context does nothing; any earlier loading dialog is dismissed first so gDialog
    	// holds just one. A null message becomes "", and an empty one keeps the layout's own text.
    	if (null!=aContext)
    	{
	    	if (null==aMessage)
	    	{
	    		aMessage = "";
	    	}
	    	hideLoading();
	    	Dialog aDialog = new Dialog(aContext, MOUtil.getStyleIdentifier(aContext, "mosdk_loading_dialog"));
	    	Window aWindow = aDialog.getWindow();
	        // A fresh LayoutParams replaces the window's attributes, centring the dialog with no
	        // offset.
	        WindowManager.LayoutParams aLayoutParams = new WindowManager.LayoutParams();
	        aLayoutParams.x = 0;
	        aLayoutParams.y = 0;
	        aLayoutParams.gravity = Gravity.CENTER;
	        aWindow.setAttributes(aLayoutParams);
	        View aView = LayoutInflater.from(aContext).inflate(MOUtil.getLayoutIdentifier(aContext, "mosdk_platform_loading"), null);
	        // Only outside touches are blocked; the dialog can still be cancelled otherwise, and
	        // cancelling it does not clear gDialog.
	        aDialog.setCanceledOnTouchOutside(false);
	        aDialog.setContentView(aView);
	        ImageView aIV = aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_loading_img"));
	        TextView aTV = aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_loading_text"));
	        if ((null!=aMessage) && (!aMessage.isEmpty()))
	        {
	        	// The message goes through MOUtil.getLocalizedString before display.
	        	aTV.setText(MOUtil.getLocalizedString(aContext, aMessage));
	        }
	        // The loading image's background in the layout must be an AnimationDrawable, or this
	        // cast throws.
	        AnimationDrawable aAni = (AnimationDrawable)aIV.getBackground();
	        aAni.start();
	        gDialog = aDialog;
	        aDialog.show();
    	}
    }
    
    public void showLoading(String aMessage)
    {
    	showLoading(this, aMessage);
    }
    
    public static void hideLoading()
    {
    	if (null!=gDialog)
    	{
	    	Dialog aDialog = gDialog;
	    	if (aDialog.isShowing())
	    	{
	    		aDialog.dismiss();
	    	}
	    	// The reference is dropped even if the dialog was already gone, so isLoading turns
	    	// false only here.
	    	gDialog = null;
    	}
    }
    
    public static boolean isLoading()
    {
    	return (null!=gDialog);
    }

    public void dismiss()
    {
    	// Clears the case and finishes; onDestroy will later run hideForm again and notify
    	// listeners.
    	hideForm();
    	mCase = "";
    	finish();
    }
    
    public String getCase()
    {
    	// Null when the intent had no case, "" after dismiss.
    	return mCase;
    }
    
    public MOForm getForm()
    {
    	// Null when no form is in front, including while state is building the next one.
    	return mForm;
    }
}
