/*
 * List adapter that keeps no data of its own: the count, the items and the ids are read from the
 * plugin's user list on every call, so a redraw shows whatever the plugin holds at that moment.
 * getView reuses a row view or inflates a new one. It stripes rows by position, shows the user's
 * display name and an icon chosen by account type, and gives the first row its own arrow image and
 * text color.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;

public class UsersAdapter extends BaseAdapter
{
	@Override public int getCount()
	{
		// The count is read live from the plugin, so it must stay in step with getUserAt for every
		// position below it.
		return Plugin.instance().getUsersCount();
	}

	@Override public Object getItem(int aPosition)
	{
		return Plugin.instance().getUserAt(aPosition);
	}

	@Override public long getItemId(int aPosition)
	{
		Plugin aAppin=Plugin.instance();
		MOUser aUser=aAppin.getUserAt(aPosition);
		// The item id is the user's ID parsed as a long; an ID that is not a decimal number throws
		// NumberFormatException.
		return Long.parseLong(aUser.getID());
	}

	@Override public View getView(int aPosition, View aView, ViewGroup aParent)
	{
		Context aContext=aParent.getContext();
		// A recycled row is reused as is; every field below is set on each call so no value from
		// an earlier user remains.
		if (null==aView)
		{
			int aId=MOUtil.getLayoutIdentifier(aContext,"mosdk_form_users_item");
			aView=LayoutInflater.from(aContext).inflate(aId,aParent,false);
		}
		
		// Even positions take the _odd color and odd positions take the _even color, so position
		// 0, the first line, gets _odd.
		if ((aPosition%2)==0)
			aView.setBackgroundColor(MOUtil.getColor(aContext,"mosdk_platform_color_line_odd"));
		else
			aView.setBackgroundColor(MOUtil.getColor(aContext,"mosdk_platform_color_line_even"));
		
		MOUser aUser=(MOUser)getItem(aPosition);
		
		TextView aTV=(TextView)aView.findViewById(MOUtil.getIdentifier(aContext,"id","mosdk_tv_text"));
		aTV.setText(MOUtil.getDisplayName(aContext,aUser));
		
		ImageView aFace=(ImageView)aView.findViewById(MOUtil.getIdentifier(aContext,"mosdk_iv_icon"));
		// Guest, quick and regular accounts get different icons. A quick account bound to neither
		// Facebook nor Google gets the layout's own icon, so a recycled view drops its old image.
		if (aUser.isGuestAccount())
			aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_caltanix_icon_g_48"));
		else
		if (aUser.isQuickAccount())
		{
			if (aUser.isFacebookBound())
				aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_facebook_icon_48"));
			else
			if (aUser.isGoogleBound())
				aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_google_icon_48"));
			else
				aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_caltanix_icon_48"));
		}
		else
			aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_caltanix_icon_48"));
		
		ImageView aGT=(ImageView)aView.findViewById(MOUtil.getIdentifier(aContext,"mosdk_iv_gt"));
		// Position 0 gets gt1 and the cr1 text color, and every other row gets gt2 and cr2.
		// Because both branches set both values, a recycled view never keeps the first row's
		// style.
		if (aPosition==0)
		{
			aGT.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_platform_gt1"));
			aTV.setTextColor(MOUtil.getColor(aContext,"mosdk_view_list_item_name_cr1"));
		}
		else
		{
			aGT.setImageResource(MOUtil.getDrawableIdentifier(aContext,"mosdk_platform_gt2"));
			aTV.setTextColor(MOUtil.getColor(aContext,"mosdk_view_list_item_name_cr2"));
		}
		
		return aView;
	}

}
