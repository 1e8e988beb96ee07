package com.caltanix.mosdk.ui;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * <p class="note"><b>Description: </b>The MOForm provides a dialog window for enabling interaction.
 *
 */
public class MOForm extends Dialog
{
	/**
	 * The owning activity, passed in by MOActivity.state through reflection.
	 */
	private MOActivity mActivity;
    /**
     * MOForm constructor , set the argument of MOForm to mActivity, remove the title bar and the decor view padding.
     * @param aActivity	the owning MOActivity instance
     */
	public MOForm(MOActivity aActivity)
	{
		super(aActivity);
		mActivity = aActivity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Forms cannot be cancelled by back or outside touch; they close only through code.
		setCancelable(false);
		Window wnd = getWindow();
		View dv = wnd.getDecorView();
		dv.setPadding(0, 0, 0, 0);
	}
    /**
     * <p class="note"><b>MOForm constructor , apply the theme and make the MOForm not cancelable.</b></p>
     * @param aActivity		the owning MOActivity instance
     * @param theme		theme to apply to this MOForm
     */
	public MOForm(MOActivity aActivity, int theme)
	{
		super(aActivity, theme);
		mActivity = aActivity;
		setCancelable(false);
	}
    /**
     * <p class="note"><b>Getter for the MOActivity instance.</b></p>
     */
	public MOActivity getActivity()
	{
		return mActivity;
	}
    /**
     * Runs the call on the UI thread, at once when already there, and waits for its result; false
     * when it fails. Page calls arrive on the web view's bridge thread and use it.
     */
	protected boolean onUiThread(Callable<Boolean> aCall)
	{
		FutureTask<Boolean> aTask = new FutureTask<Boolean>(aCall);
		mActivity.runOnUiThread(aTask);
		try
		{
			return aTask.get();
		}
		catch (Exception e)
		{
			return false;
		}
	}
    /**
     * <p class="note"><b>Makes the MOForm visible on the screen.</b></p>
     */
	public void show()
	{
		super.show();
	}
}
