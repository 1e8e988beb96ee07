/*
 * Shows one image button for each billing channel known to MOPlatform and starts a purchase of the
 * product that matches the chosen channel. The constructor takes the host activity, the product
 * array and extra purchase params from the args map. It then stacks a button for each getBillings
 * entry inside the channel layout. A click selects that billing on MOPlatform and buys the first
 * product whose type equals the channel's type string, then closes the form. If no product
 * matches, it shows an error message instead.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p/>
 * Payment List form.
 * <p/>
 * Provides UI for caltanix billing list procedures.
 * <p/>
 */
public class PaymentListForm extends MOForm implements MOConstants {

    /**
     * mParams, mProducts and mContext are set once in the constructor and read later by the click
     * handlers.
     */
    HashMap<String,String> mParams;
    MOProduct[] mProducts;
    Activity mContext;
    /**
     * Gives the anonymous listeners a direct reference to the form itself.
     */
    PaymentListForm self = this;

    public PaymentListForm(final MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        final Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_paymentlist"));

        // These casts are unchecked. A value of the wrong type under any of these keys throws
        // ClassCastException here.
        mContext = (Activity)aArgs.get("arg.context");
        mProducts = (MOProduct[]) aArgs.get("arg.product");
        mParams = (HashMap<String, String>) aArgs.get("arg.params");
        MOLog.info("mProducts==================================", mProducts.toString(), mParams.toString());

        final MOPlatform aPlatform = MOPlatform.instance();
        HashMap<MOBillingType, MOBilling> aBillings = aPlatform.getBillings();

        ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
        aClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onClose();
            }
        });

        String aPackage = aContext.getPackageName();
        MOLog.info("PaymentListForm.<init>: package - " + aPackage);
        RelativeLayout aChannel = (RelativeLayout) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_payment_channel"));


        // The button order follows HashMap iteration order, which is not fixed. idx counts the
        // buttons, not any channel property.
        Iterator<Map.Entry<MOBillingType, MOBilling>> iter = aBillings.entrySet().iterator();
        int idx = 0;
        while(iter.hasNext()) {
            Map.Entry<MOBillingType, MOBilling> entry = iter.next();
            MOBillingType key = entry.getKey();
            MOLog.info("key=================================="+key+":"+key.getMOBillingType());

            ImageButton aPayment = createPayment(aActivity, key, idx);
            aChannel.addView(aPayment);
            idx++;
        }
    }

    private ImageButton createPayment(final MOActivity aActivity, final MOBillingType key ,int idx) {

        // Each button sits 70dp below the previous one, starting 10dp from the top. For example,
        // idx 2 gives 150dp, which at density 2.0 becomes 300px before being truncated to int.
        float topMarginDp = 10+70*idx;
        float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginDp, aActivity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = (int)topMargin;
        mlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final ImageButton aPayment = new ImageButton(aActivity);
        aPayment.setBackgroundColor(MOUtil.getColor(aActivity, "mosdk_platform_color_0"));
        // The drawable name is the prefix plus the channel's type string, so every channel needs a
        // matching drawable resource.
        aPayment.setBackgroundResource(MOUtil.getDrawableIdentifier(
                aActivity, "mosdk_payment_"+key.getMOBillingType()));
        aPayment.setLayoutParams(mlp);
        aPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                MOPlatform aPlatform = MOPlatform.instance();
                MOBilling aCurBilling = aPlatform.getBilling(key);
                // If the platform has no billing for this key, the click only logs.
                if( aCurBilling != null ) {
                    aPlatform.setBilling(aCurBilling);
                    boolean aHavProduct = false;
                    int aCount = mProducts.length;
                    // The first product whose type matches the channel is bought and the loop
                    // stops, so any later matches are ignored.
                    for (int aIndex = 0; aIndex < aCount; aIndex++) {
                        MOProduct aProduct = mProducts[aIndex];
                        if(key.getMOBillingType().equals(aProduct.getType())) {
                            // The purchase uses the activity passed in the args, not the form's
                            // MOActivity.
                            aPlatform.buyProduct(mContext, aProduct, mParams);
                            aHavProduct = true;
                            break;
                        }
                    }

                    if( !aHavProduct ) {
                        MOUtil.errorMessageBS( aActivity, "mosdk_str_i_args_error");

                    }else {
                        self.onClose();
                    }
                }
                MOLog.info("key=================================="+key+":"+key.getMOBillingType());

            }
        });

        return aPayment;
    }


    @Override
    public void onStop() {
        super.onStop();

        MOLog.info("LoginForm.onStop");
    }

    /**
     * Back closes the whole form instead of stepping to a previous form.
     */
    @Override
    public void onBackPressed() {
        self.onClose();
    }

    private void onClose() {
        MOActivity aActivity = getActivity();
        aActivity.dismiss();
    }
}
