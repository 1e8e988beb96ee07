/*
 * Supplies the about screen's list with one row per plugin registered on the MOPlatform singleton,
 * querying the platform on every call instead of keeping its own copy. getCount uses
 * getPluginsCount while getItem and getView index into getPluginIds, so the two must agree in
 * length and order.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOUtil;

public class AboutAdapter extends BaseAdapter
{

public AboutAdapter()
{
}

@Override
	public int getCount()
	{
MOPlatform aPlatform = MOPlatform.instance();
	return aPlatform.getPluginsCount();
	}

@Override
	public	Object getItem(int aPosition)
	{
MOPlatform aPlatform = MOPlatform.instance();
String[] aIds = aPlatform.getPluginIds();
// Position maps to a plugin through the order of getPluginIds, and the returned item is the
// MOPlugin itself.
String aId = aIds[aPosition];
	return aPlatform.getPlugin(aId);
	}

@Override
	public	long getItemId(int aPosition)
	{
	// The row id is just its position.
	return aPosition;
	}

@Override
	public	View getView(int aPosition, View aView, ViewGroup aParent)
	{
Context aContext = aParent.getContext();
	// A recycled row is reused as is; only a null view is inflated, with false so the list
	// attaches it itself.
	if (aView == null)
	{
int aId = MOUtil.getLayoutIdentifier(aContext, "mosdk_form_about_item");
	aView = LayoutInflater.from(aContext).inflate(aId, aParent, false);
	}
	// The colour is reset on every call because a recycled row keeps its old background; positions
	// count from 0, so rows 0, 2, 4 get the "odd" colour.
	if (aPosition % 2 == 0)
	aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_odd"));
	else
	aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_even"));
MOPlatform aPlatform = MOPlatform.instance();
String[] aIds = aPlatform.getPluginIds();
String aId = aIds[aPosition];
MOPlugin aPlugin = aPlatform.getPlugin(aId);
TextView aTV = (TextView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_text"));
// Renders name, version and in-version, for example "Name 1.2/3".
aTV.setText(aPlugin.pluginName() + " " + aPlugin.pluginVersion() + "/" + aPlugin.pluginInVersion());
	return aView;
	}

}
