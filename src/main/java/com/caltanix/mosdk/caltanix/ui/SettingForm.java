/*
 * Shows the settings list with a back button. Tapping row 0 opens HelpForm and row 1 opens
 * AboutForm, following the row order of SettingAdapter. Back steps the activity to its previous
 * form.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * <p/>
 * Setting form.
 * <p/>
 * Provides UI for caltanix setting procedures.
 * <p/>
 */
public class SettingForm extends MOForm implements MOConstants {

    public SettingForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_setting"));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        SettingAdapter aAdapter = new SettingAdapter();

        ListView aLV = (ListView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_lv_items"));
        aLV.setAdapter(aAdapter);
        aLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aID) {
                // These positions rely on SettingAdapter's fixed row order, so both switches must
                // change together.
                switch (aPosition) {
                    case 0: onHelp(); break;
                    case 1: onAbout(); break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Unlike LoginForm, this calls back without checking canBack first.
        getActivity().back();
    }

    private void onHelp() {
        getActivity().state(HelpForm.class, true);
    }

    private void onFeedbacks() {
        getActivity().state(FeedbacksForm.class, true);
    }

    private void onAbout() {
        getActivity().state(AboutForm.class, true);
    }
}
