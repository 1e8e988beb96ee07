/*
 * Parses one product's details JSON into fields; only productId is required, and the rest default
 * to empty strings or 0.
 */
package com.caltanix.mosdk.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store's DETAILS_LIST gives them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mCurrencyCode;
    private final long   mPriceAmountMicros;

    public SkuDetails(String aJson) throws JSONException {
        JSONObject aObj = new JSONObject(aJson);
        // getString throws JSONException when productId is missing, and Inventory keys each entry
        // by this value.
        mSku = aObj.getString("productId");
        mTitle = aObj.optString("title");
        mDescription = aObj.optString("description");
        mPrice = aObj.optString("price");
        mCurrencyCode = aObj.optString("price_currency_code");
        // Price in micros, e.g. 1990000 for 1.99; 0 when absent.
        mPriceAmountMicros = aObj.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
