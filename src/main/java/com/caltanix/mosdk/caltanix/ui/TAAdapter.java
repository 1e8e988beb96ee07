/*
 * Lists every auth provider registered with MOPlatform. Each call reads the count, the ids and the
 * MOAuth objects live from the singleton, so the list reflects the platform's current state. Each
 * row shows the provider's localized name and small icon.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;

/**
 * Third authorization content.
 */
public class TAAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        MOPlatform aPlatform = MOPlatform.instance();
        // Rows index into getAuthIds, so this count must not be larger than that array's length.
        return aPlatform.getAuthsCount();
    }

    @Override
    public Object getItem(int aPosition) {
        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getAuthIds();
        // Returns the MOAuth registered under the id at this position.
        return aPlatform.getAuth(aIds[aPosition]);
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        Context aContext = aParent.getContext();

        // A recycled view is reused, so the background, text and icons are all set again below.
        if (aView == null) {
            int aId = MOUtil.getLayoutIdentifier(aContext, "mosdk_form_talist_item");
            aView = LayoutInflater.from(aContext).inflate(aId, aParent, false);
        }

        if (aPosition % 2 == 0)
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_odd"));
        else
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_even"));

        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getAuthIds();
        String aId = aIds[aPosition];
        MOAuth aAuth = aPlatform.getAuth(aId);

        // The provider's authName is used as a key for a localized string lookup, not shown
        // directly.
        String aTitle = MOUtil.getLocalizedString(aContext, aAuth.authName());

        TextView aTV = (TextView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_text"));
        aTV.setText(aTitle);

        ImageView aIcon = (ImageView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
        ImageView aGT = (ImageView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_gt"));

        // The icon comes from the provider's small-size icon name, which is resolved as a drawable
        // resource.
        aIcon.setImageResource(MOUtil.getDrawableIdentifier(
                aContext, aAuth.authIcon(MOAuth.SIZE.SMALL)));
        aGT.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_platform_gt2"));
        aTV.setTextColor(MOUtil.getColor(aContext, "mosdk_view_list_item_name_cr3"));

        return aView;
    }
}
