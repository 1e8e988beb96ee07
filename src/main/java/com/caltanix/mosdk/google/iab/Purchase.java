/*
 * Parses one purchase's JSON into fields but keeps the raw JSON and signature as given, which
 * verification and callers use. Optional keys that are missing read as empty strings or 0.
 */
package com.caltanix.mosdk.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the store's purchase data JSON and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final int    mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String aItemType, String aJson, String aSignature) throws JSONException {
        // Malformed JSON throws JSONException, which IabHelper reports as BAD_RESPONSE.
        JSONObject aObj = new JSONObject(aJson);
        mItemType = aItemType;
        mOrderId = aObj.optString("orderId");
        mPurchaseState = aObj.optInt("purchaseState");
        mDeveloperPayload = aObj.optString("developerPayload");
        // Prefers the token key and falls back to purchaseToken; with neither, the token is empty,
        // and consume then refuses the purchase.
        mToken = aObj.optString("token", aObj.optString("purchaseToken"));
        mOriginalJson = aJson;
        mSignature = aSignature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
