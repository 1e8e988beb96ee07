/*
 * Feeds SettingForm's list a fixed two rows. Each row reuses a recycled view or inflates the item
 * layout, shades alternate rows, sets a localized title and sets fixed icons and text colour.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOUtil;

/**
 * Setting form data.
 */
public class SettingAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        // Two rows, which must match the positions SettingForm handles on click: 0 for help and 1
        // for about.
        return 2;
    }

    @Override
    public Object getItem(int aPosition) {
        // Items carry no data. Each row's content comes only from its position in getView.
        return "";
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        Context aContext = aParent.getContext();

        // A recycled view keeps its old state, so every property is set again on each call.
        if (aView == null) {
            int aId = MOUtil.getLayoutIdentifier(aContext, "mosdk_form_setting_item");
            aView = LayoutInflater.from(aContext).inflate(aId, aParent, false);
        }

        // Positions 0, 2, … take one line colour and positions 1, 3, … the other.
        if (aPosition % 2 == 0)
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_odd"));
        else
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_even"));

        // A position other than 0 or 1 would keep the empty title.
        String aTitle = "";
        switch (aPosition) {
            case 0: aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_settingt_form_i0"); break;
            case 1: aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_settingt_form_i4"); break;
        }

        TextView aTV = (TextView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_text"));
        aTV.setText(aTitle);

        ImageView aIcon = (ImageView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
        ImageView aGT = (ImageView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_gt"));

        aIcon.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_platform_r1"));
        aGT.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_platform_gt2"));
        aTV.setTextColor(MOUtil.getColor(aContext, "mosdk_view_list_item_name_cr3"));

        return aView;
    }
}
