/*
 * Stand-in for the Google Play store's in-app billing service: a local binder answering the
 * IInAppBillingService calls from product data (the "gp" products of a products JSON file) and an
 * in-memory list of owned purchases.
 * A buy answers unpaid (RESULT_CANCELED, RESPONSE_CODE 1) unless the test calls payNextPurchase().
 * A paid answer carries a digest in place of a signature: no key is made, so it never verifies.
 * The host registers it as the service for the BIND intent and returns purchaseResult(intent) with
 * resultCode(result) for the purchase intent it starts.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    // Store response codes.
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context               mContext;
    private final Map<String, String>   mDetails = new HashMap<>();     ///< SKU -> details JSON
    /// Owned purchases: token -> package, SKU, purchase data, signature.
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private boolean                     mPayNext;
    private int                         mOrders;

    public StandInStore(Context aContext, String aProductsPath) throws IOException, JSONException {
        mContext = aContext;
        JSONArray aProducts = new JSONArray(
                new String(Files.readAllBytes(Paths.get(aProductsPath)), StandardCharsets.UTF_8));

        for (int aIdx = 0; aIdx < aProducts.length(); ++aIdx) {
            JSONObject aProduct = aProducts.getJSONObject(aIdx);

            if (!"gp".equals(aProduct.getString("channel")))
                continue;

            JSONObject aDetails = new JSONObject()
                    .put("productId", aProduct.getString("name"))
                    .put("type", "inapp")
                    .put("title", aProduct.getString("title"))
                    .put("description", aProduct.getString("desc"))
                    .put("price", aProduct.getString("price"))
                    .put("price_currency_code", aProduct.getString("curCode"))
                    .put("price_amount_micros", aProduct.getLong("priceAM"));
            mDetails.put(aProduct.getString("name"), aDetails.toString());
        }
    }

    /** Makes the next purchase flow answer paid, as a test's own call. */
    public void payNextPurchase() {
        mPayNext = true;
    }

    @Override
    public int isBillingSupported(int aApiVersion, String aPackageName, String aType) {
        // Only "inapp" answers OK here, but the Play store can also answer OK for "subs".
        return ((aApiVersion >= 3) && "inapp".equals(aType)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int aApiVersion, String aPackageName, String aType, Bundle aSkus) {
        Bundle            aResult = new Bundle();
        ArrayList<String> aIds = aSkus.getStringArrayList("ITEM_ID_LIST");

        if ((aIds == null) || (aIds.size() > 20)) {
            aResult.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return aResult;
        }

        ArrayList<String> aList = new ArrayList<>();

        for (String aId : aIds) {
            if (mDetails.containsKey(aId))
                aList.add(mDetails.get(aId));
        }

        aResult.putInt("RESPONSE_CODE", OK);
        aResult.putStringArrayList("DETAILS_LIST", aList);
        return aResult;
    }

    @Override
    public synchronized Bundle getBuyIntent(int aApiVersion, String aPackageName, String aSku,
            String aType, String aDeveloperPayload) {
        Bundle aResult = new Bundle();

        if (!mDetails.containsKey(aSku) || !"inapp".equals(aType)) {
            aResult.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return aResult;
        }

        for (String[] aOwned : mOwned.values()) {
            if (aOwned[0].equals(aPackageName) && aOwned[1].equals(aSku)) {
                aResult.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return aResult;
            }
        }

        Intent aIntent = new Intent(ACTION_PURCHASE)
                .setPackage("com.android.vending")
                .putExtra("packageName", aPackageName)
                .putExtra("sku", aSku)
                .putExtra("developerPayload", aDeveloperPayload);
        // A request code per buy keeps each pending intent's extras its own.
        aResult.putInt("RESPONSE_CODE", OK);
        aResult.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mOrders, aIntent,
                PendingIntent.FLAG_IMMUTABLE));
        return aResult;
    }

    /**
     * The store's answer to a purchase intent from getBuyIntent: unpaid (RESPONSE_CODE 1) or, after
     * payNextPurchase(), a purchase that is then owned.
     */
    public synchronized Intent purchaseResult(Intent aBuy)
            throws JSONException, NoSuchAlgorithmException {
        Intent aResult = new Intent();

        if (!mPayNext)
            return aResult.putExtra("RESPONSE_CODE", USER_CANCELED);

        mPayNext = false;
        String aPackage = aBuy.getStringExtra("packageName");
        String aSku = aBuy.getStringExtra("sku");
        String aToken = UUID.randomUUID().toString();
        String aData = new JSONObject()
                .put("orderId", "GPA.standin-" + mOrders)
                .put("packageName", aPackage)
                .put("productId", aSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", aBuy.getStringExtra("developerPayload"))
                .put("purchaseToken", aToken)
                .toString();
        // Not a signature: a digest of the data, which no public key verifies.
        String aSign = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(aData.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        mOwned.put(aToken, new String[] { aPackage, aSku, aData, aSign });
        return aResult.putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", aData)
                .putExtra("INAPP_DATA_SIGNATURE", aSign);
    }

    /** The activity result code that goes with a purchaseResult intent. */
    public static int resultCode(Intent aResult) {
        return (aResult.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK)
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public synchronized Bundle getPurchases(int aApiVersion, String aPackageName, String aType,
            String aContinuationToken) {
        // The continuation token is ignored, and all owned purchases come in one answer without
        // INAPP_CONTINUATION_TOKEN, where the Play store pages them.
        ArrayList<String> aSkus = new ArrayList<>();
        ArrayList<String> aData = new ArrayList<>();
        ArrayList<String> aSigns = new ArrayList<>();

        for (String[] aOwned : mOwned.values()) {
            if (aOwned[0].equals(aPackageName) && "inapp".equals(aType)) {
                aSkus.add(aOwned[1]);
                aData.add(aOwned[2]);
                aSigns.add(aOwned[3]);
            }
        }

        Bundle aResult = new Bundle();
        aResult.putInt("RESPONSE_CODE", OK);
        aResult.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", aSkus);
        aResult.putStringArrayList("INAPP_PURCHASE_DATA_LIST", aData);
        aResult.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", aSigns);
        return aResult;
    }

    @Override
    public synchronized int consumePurchase(int aApiVersion, String aPackageName,
            String aPurchaseToken) {
        String[] aOwned = mOwned.get(aPurchaseToken);

        if ((aOwned == null) || !aOwned[0].equals(aPackageName))
            return ITEM_NOT_OWNED;

        mOwned.remove(aPurchaseToken);
        return OK;
    }
}
