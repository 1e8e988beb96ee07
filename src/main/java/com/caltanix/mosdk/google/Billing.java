/*
 * Adapts the IabHelper in-app billing helper to the MOBilling interface. billingInit creates the
 * helper and starts its asynchronous setup, and onIabSetupFinished registers a purchases-updated
 * receiver and sets the connected flag that the request methods check before calling the helper.
 * Product queries, purchases and consumes each start an asynchronous helper call with this object
 * as the callback. The matching callback reports to the trade listener and closes the start/end
 * bracket on the optional state listener. Purchase progress is shared through mPurchasing, mOrder
 * and mPurchase, and the host must forward activity results through billingActivityResult for the
 * purchase flow to finish.
 */
package com.caltanix.mosdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.google.iab.IabBroadcastReceiver;
import com.caltanix.mosdk.google.iab.IabHelper;
import com.caltanix.mosdk.google.iab.IabResult;
import com.caltanix.mosdk.google.iab.Inventory;
import com.caltanix.mosdk.google.iab.Purchase;
import com.caltanix.mosdk.google.iab.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play in-app billing.
 */
public class Billing implements MOConstants,
        MOBilling,
        IabHelper.OnIabSetupFinishedListener,
        IabBroadcastReceiver.IabBroadcastListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener {
    /**
     * Request code that purchase passes to launchPurchaseFlow; the matching activity result has to
     * reach billingActivityResult.
     */
    public static final int PURCHASE_REQUEST_CODE = 22136;
    /**
     * Captured only on the first successful init and used both to register and to unregister
     * mReceiver, so the same context handles both.
     */
    private Context                                     mContext;
    private MOTradeListener                             mTradeListener;
    private MOBilling.StateListener mStateListener;
    /**
     * True from the moment purchase launches the flow until a purchase callback, completeOrder or
     * the launch exception clears it; while true, purchase rejects new requests with 300103.
     */
    private boolean                                     mPurchasing;
    /**
     * Set only by a successful onIabSetupFinished and cleared by billingDestroy; together with a
     * non-null mHelper it gates every helper call.
     */
    private boolean                                     mConnected;
    /**
     * Null before billingInit and after billingDestroy; a non-null helper makes a later
     * billingInit only update the key.
     */
    private IabHelper                                   mHelper;
    /**
     * Non-null only after a successful setup, so billingDestroy unregisters only a receiver that
     * was registered.
     */
    private IabBroadcastReceiver                        mReceiver;
    /**
     * Order of the purchase in flight; case 7 of onIabPurchaseFinished reads it to re-query that
     * product before clearing it.
     */
    private MOOrder                                     mOrder;
    /**
     * Rewritten on every billingInit and setPublicKey, but only the first init passes it to the
     * helper.
     */
    private String                                      mPublicKey;                 ///< Google public key
    /**
     * Set by completeOrder; choSuccess reads its payload and signature, and consume hands it to
     * consumeAsync.
     */
    private Purchase                                    mPurchase;                  ///< Current purchased info
    /**
     * Keyed by SKU and rebuilt from scratch on every successful inventory query, so it holds only
     * the latest result.
     */
    private HashMap<String, MOProduct>                  mProducts = new HashMap<>(); ///< Cache products

    /**
     * Get billing name.
     */
    @Override
    public String billingName() {
        return "Google Billing";
    }

    /**
     * Get billing channel name.
     */
    @Override
    public String billingChannel() { return "gp"; }

    /**
     * Initialize the payment.
     * @param aParams The parameters.
     * - Android context: "arg.context", required, type is Context.
     * - Google public key: "mosdk_google_iab_public_key", required, type is String.
     * @return @c true on success or @c false otherwise.
     */
    @Override
    public boolean billingInit(Map<String, Object> aParams) {
        // On re-init only the public key is updated.
        Context aContext;
        String  aPubKey;

        // A null map fails at once; nothing is logged and no state changes.
        if (aParams == null)
            return false;

        // Get android application context.
        Object aObj = aParams.get("arg.context");

        if ((aObj == null) || !(aObj instanceof Context)) {
            MOLog.error("GoogleBilling: Invalid context");
            return false;
        }

        // The instanceof test above also rejects null, so the cast cannot fail here.
        aContext = (Context) aObj;

        // Get public key.
        aObj = aParams.get("mosdk_google_iab_public_key");

        if ((aObj == null) || !(aObj instanceof String)) {
            MOLog.error("GoogleBilling: Invalid public key");
            return false;
        }

        aPubKey = (String) aObj;
        // The key is stored before the re-init check, so a second init still updates mPublicKey
        // even though the existing helper keeps its key.
        mPublicKey = aPubKey;

        // Create helper.
        if (mHelper != null) {
            // Re-init keeps the existing helper, context and connection state and reports success.
            MOLog.info("GoogleBilling: Re-inited");
            return true;
        }

        mContext = aContext;
        // Setup runs asynchronously and completes in onIabSetupFinished; until then every request
        // fails because mConnected is still false.
        mHelper = new IabHelper(aContext, aPubKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(this);
        MOLog.info("GoogleBilling: inited");

        // True means setup was started, not that billing is connected.
        return true;
    }

    /**
     * Destroy the payment.
     * A plugin can uninit to free objects.
     * @param aParams The parameters. Currently no needed.
     */
    @Override
    public void billingDestroy(Map<String, Object> aParams) {
        if (mReceiver != null) {
            // mContext is set whenever mReceiver is, since the receiver is only created after init
            // stored the context.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        // Later calls report "not setup" until a new billingInit completes its setup.
        mConnected = false;
    }

    /**
     * Passes an activity result to the IAB helper.
     */
    @Override
    public boolean billingActivityResult(
            Context aContext /*unused*/, int aReqCode, int aRspCode, Intent aIntent) {
        MOLog.info("GoogleBilling: billingActivityResult");
        // Returning false tells the host the result was not handled here.
        if (mHelper == null || !mConnected) {
            MOLog.info("IabHelper is not setup");
            return false;
        }

        // The helper decides whether the result belongs to its purchase flow; a handled result
        // leads to onIabPurchaseFinished.
        return mHelper.handleActivityResult(aReqCode, aRspCode, aIntent);
    }

    /**************************************************************************
     * Support getter/setter
     **************************************************************************/

    @Override
    public void setStateListener(StateListener aListener) {
        mStateListener = aListener;
    }

    @Override
    public StateListener getStateListener() {
        return mStateListener;
    }

    /**
     * Set the listener that receives trade results.
     */
    @Override
    public void setTradeListener(MOTradeListener aListener) {
        mTradeListener = aListener;
    }

    @Override
    public MOTradeListener getTradeListener() {
        return mTradeListener;
    }

    /**
     * Returns true if payments can be processed.
     */
    @Override
    public boolean canProcessPayments() {
        // Depends only on the connection, not on whether a purchase is in flight.
        return isConnected();
    }

    /**
     * Returns true if a payment is being processed.
     */
    @Override
    public boolean isProcessPayments() {
        // Both conditions must hold; a purchase flag left set while disconnected still gives
        // false.
        return (isConnected() && isPurchasing());
    }

    /**
     * Returns true if Google is connect.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Set purchasing status.
     */
    public void setPurchasing(boolean aFlag) {
        mPurchasing = aFlag;
    }

    /**
     * Returns true if purchasing.
     * @return @c true if purchasing an item or @c false otherwise.
     * While purchasing, a new payment request is rejected.
     */
    public boolean isPurchasing() {
        return mPurchasing;
    }

    /**************************************************************************
     * MOBilling implementation
     **************************************************************************/

    /**
     * Request product information from Google Play.
     * @param aActivity Unused.
     * @param aProducts The products whose identifiers are queried.
     */
    @Override
    public void requestProducts(Activity aActivity /*unused*/, MOProduct[] aProducts) {
        // Without a trade listener there is nowhere to report, so the request is dropped silently.
        MOTradeListener aListener = mTradeListener;

        if (aListener == null) {
            MOLog.error("GBilling.requestProducts: invalid trade listener");
            return;
        }

        // Validation chains through aRet: a null array, an empty array, a null element or a
        // null/empty ID each fail. For example ["coins", ""] stops at index 1 and reports error
        // 300100.
        boolean        aRet   = (aProducts != null);
        int            aCount = 0;
        MOProduct      aProduct;
        int            aIdx;
        String         aID;
        String[]       aSkus  = null;

        if (aRet) {
            aCount = aProducts.length;
            aRet = (aCount > 0);
        }

        if (aRet) {
            // SKUs keep the order of aProducts.
            aSkus = new String[aCount];

            for (aIdx = 0; aIdx < aCount; ++aIdx) {
                aProduct = aProducts[aIdx];

                if (aProduct == null) {
                    aRet = false;
                    break;
                }

                aID = aProduct.getIdentifier();

                if ((aID == null) || aID.isEmpty()) {
                    aRet = false;
                    break;
                }

                aSkus[aIdx] = aID;
            }
        }

        // If IDs are invalid then just return.
        if (!aRet) {
            MOLog.error("GBilling.requestProducts: invalid products");
            MOError aError = new MOError(300100, "Invalid product id");
            aListener.requestProductsFailure(aError);
            return;
        }

        IabHelper    aHelper    = mHelper;
        StateListener aSTListener = mStateListener;

        // Checked after validation, so invalid input reports 300100 even when disconnected.
        if ((aHelper == null) || !mConnected) {
            MOLog.info("GBilling.requestProducts: IabHelper is not setup");
            MOError aError = new MOError(300303, "Google is not connect");
            aListener.requestProductsFailure(aError);
            return;
        }

        // Start requesting products.
        if (aSTListener != null)
            aSTListener.startRequestProducts(this);

        // startRequestProducts is called only once both checks have passed, so the early failures
        // need no matching end call.
        MOLog.info("GBilling.requestProducts: " + Arrays.toString(aSkus));

        try {
            // Passing true asks for SKU details of the listed IDs; the result arrives in
            // onQueryInventoryFinished, which calls endRequestingProducts.
            aHelper.queryInventoryAsync(true, Arrays.asList(aSkus), null, this);
        }
        catch (IabHelper.IabAsyncInProgressException aAE) {
            MOLog.info("GBilling.requestProducts:" + aAE);

            // The helper never started, so this path must close the bracket opened by
            // startRequestProducts itself.
            if (aSTListener != null)
                aSTListener.endRequestingProducts(this);

            MOError aError = new MOError(300303, aAE.toString());
            aListener.requestProductsFailure(aError);
        }
    }

    /**
     * Buy a product on the Google Play.
     * @param aActivity The activity that launches the purchase flow.
     * @param aOrder    The order; its ID is passed as developer payload.
     */
    @Override
    public void purchase(Activity aActivity, final MOOrder aOrder) {
        String aPhase;
        MOLog.info("GBilling.purchase");

        MOTradeListener   aListener   = mTradeListener;

        if (aListener == null) {
            MOLog.info("GBilling.purchase: invalid trade listener");
            return;
        }

        if (aActivity == null) {
            MOLog.info("GBilling.purchase: invalid activity");
            MOError aError = new MOError(100103, "Invalid activity");
            aListener.buyProductFailure(aError);
            return;
        }

        if (aOrder == null) {
            MOLog.info("GBilling.purchase: invalid order");
            MOError aError = new MOError(100103, "Invalid order");
            aListener.buyProductFailure(aError);
            return;
        }

        // Rejected before touching the helper so the pending order in mOrder is not overwritten.
        if (mPurchasing) {
            MOLog.info("GBilling.purchase: purchasing");
            MOError aError = new MOError(300103, "Purchasing");
            aListener.buyProductFailure(aError);
            return;
        }

        IabHelper    aHelper    = mHelper;
        StateListener aSTListener = mStateListener;

        // Connect.
        if ((aHelper == null) || !mConnected) {
            // Unlike requestProducts, no state-listener start call has happened yet, so no end
            // call is needed.
            MOLog.info("GBilling.purchase: IabHelper is not setup");
            MOError aError = new MOError(300301, "Invalid IabHelper");
            aListener.buyProductFailure(aError);
            return;
        }

        /***********************************************************************
         * If billing is connected, call purchase.
         ***********************************************************************/

        if (aSTListener != null)
            aSTListener.startBuyProduct(this);

        mPurchasing = true; // Set purchasing flag before callback, this flag is removed in callback.
        // Kept so case 7 of onIabPurchaseFinished can re-query the order's product.
        mOrder = aOrder;

        try {
            MOProduct aProduct = aOrder.getProduct();
            // The order ID travels as the developer payload and returns as "arg.order" in
            // buyProductSuccess and consumeSuccess.
            aPhase = aOrder.getID();
            // The outcome comes back through billingActivityResult and then onIabPurchaseFinished.
            aHelper.launchPurchaseFlow(aActivity, aProduct.getIdentifier(),
                    PURCHASE_REQUEST_CODE, this, aPhase);
        }
        catch (IabHelper.IabAsyncInProgressException aAE) {
            // Failed to buy.
            mPurchasing = false;
            // Both fields are reset so the next purchase is not rejected as "Purchasing".
            mOrder = null;
            aPhase = aAE.toString();

            MOLog.info("GBilling.purchase: " + aPhase);

            if (aSTListener != null)
                aSTListener.endBuyProduct(this);

            MOError aError = new MOError(300303, aPhase);
            aListener.buyProductFailure(aError);
        }
    }

    /**
     * Consume a purchased item. This release the user purchase. After consuming
     * an item, you can purchase the same item or others.
     */
    @Override
    public void consume() {
        MOLog.info("GBilling.consume");

        MOTradeListener   aListener   = mTradeListener;
        StateListener aSTListener = mStateListener;
        Purchase          aPurchase;
        String            aPhase;

        // startConsume is called before any check, so every exit below calls endConsume to pair
        // with it.
        if (aSTListener != null)
            aSTListener.startConsume(this);

        if (aListener == null) {
            MOLog.info("GBilling.consume: invalid trade listener");

            if (aSTListener != null)
                aSTListener.endConsume(this);

            return;
        }

        IabHelper aHelper = mHelper;

        // Reports 300301, the same code purchase uses for a missing helper.
        if ((aHelper == null) || !mConnected) {
            MOLog.info("GBilling.consume: invalid IabHelper");

            if (aSTListener != null)
                aSTListener.endConsume(this);

            MOError aError = new MOError(300301, "Invalid IabHelper");
            aListener.consumeFailure(aError);
            return;
        }

        /***********************************************************************
         * If billing is connected, call consume.
         ***********************************************************************/
        aPurchase = mPurchase;

        // mPurchase is only filled by completeOrder, so consume fails with 100102 until a purchase
        // or inventory query has completed one.
        if (aPurchase == null) {
            MOLog.info("GBilling.consume: invalid purchase");

            if (aSTListener != null)
                aSTListener.endConsume(this);

            MOError aError = new MOError(100102, "Invalid purchase");
            aListener.consumeFailure(aError);
            return;
        }

        try {
            // The result arrives in onConsumeFinished, which calls endConsume.
            aHelper.consumeAsync(aPurchase, this);
        }
        catch (IabHelper.IabAsyncInProgressException aAE) {
            // Failed to consume.
            aPhase = aAE.toString();

            MOLog.info("GBilling.consume: " + aPhase);

            if (aSTListener != null)
                aSTListener.endConsume(this);

            // The helper is busy with another asynchronous call; nothing is retried.
            MOError aError = new MOError(300303, aPhase);
            aListener.consumeFailure(aError);
        }
    }

    /**************************************************************************
     * Google inapp billing callbacks
     **************************************************************************/

    /**
     * Setup finished callback.
     * @note
     * On success the purchases-updated receiver is registered and billing
     * is marked as connected.
     */
    @Override
    public void onIabSetupFinished(IabResult aResult) {
        // On failure mConnected stays false and nothing retries setup, so every request keeps
        // failing until a new helper is created.
        if (!aResult.isSuccess()) {
            MOLog.info("GBilling.onISF: result is failure - " + aResult);
            return;
        }

        Context        aContext  = mContext;
        IabHelper      aHelper   = mHelper;
        IabBroadcastReceiver aReceiver = new IabBroadcastReceiver(this);
        // Broadcasts with this action are delivered to receivedBroadcast.
        IntentFilter   aFilter   = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

        aContext.registerReceiver(aReceiver, aFilter);
        // Stored so billingDestroy can unregister it.
        mReceiver = aReceiver;

        // The helper can be null here if billingDestroy ran before setup finished; mConnected then
        // stays false.
        if (aHelper == null) {
            MOLog.info("GBilling.onISF: IabHelper is null");
            return;
        }

        // Set only here; billingDestroy resets it, so after a re-init it waits for the new
        // helper's setup.
        mConnected = true;
        MOLog.info("GBilling.onISF: IAB setup success");
    }

    /**
     * If a broadcast in IAB is received, we must update inventory.
     */
    @Override
    public void receivedBroadcast() {
        MOLog.info("GBilling.receivedBroadcast");

        // Checked because a broadcast can arrive after billingDestroy.
        IabHelper aHelper = mHelper;

        if ((aHelper == null) || !mConnected) {
            MOLog.info("GBilling.receivedBroadcast: IabHelper is not setup");
            return;
        }

        // We got the request to receive broadcast, so make an
        // asynchronous request queryInventoryAsync.
        try {
            // This query carries no SKU list, and its result goes through
            // onQueryInventoryFinished, which clears mProducts and calls requestProductsSuccess
            // although no requestProducts call was made.
            aHelper.queryInventoryAsync(this);
        }
        catch (IabHelper.IabAsyncInProgressException aAE) {
            // The helper is busy, so this broadcast's inventory refresh is dropped.
            String aDescr = aAE.toString();
            MOLog.info("GBilling.receivedBroadcast: " + aDescr);
        }
    }

    /**
     * Query inventory callback.
     * @note
     * Caches the received products, completes pending in-app purchases and
     * reports the product list.
     */
    @Override
    public void onQueryInventoryFinished(IabResult aResult, Inventory aInv) {
        MOLog.info("GBilling.onQIF");

        MOTradeListener aListener   = mTradeListener;
        StateListener   aSTListener = mStateListener;

        // This callback also handles queries from receivedBroadcast and from case 7, so
        // endRequestingProducts is called on every exit whichever path started the query.
        if (aListener == null) {
            MOLog.error("GBilling.onQIF: invalid trade listener");

            if (aSTListener != null)
                aSTListener.endRequestingProducts(this);

            return;
        }

        IabHelper aHelper = mHelper;

        // Covers a destroy that happened while the query was running.
        if ((aHelper == null) || !mConnected) {
            MOLog.info("GBilling.onQIF: IabHelper is not setup");

            if (aSTListener != null)
                aSTListener.endRequestingProducts(this);

            MOError aError = new MOError(300303, "Google is not connect");
            aListener.requestProductsFailure(aError);
            return;
        }

        // Check if operation is failure.
        if (aResult.isFailure()) {
            MOLog.info("GBilling.onQIF: result is failure - " + aResult.toString());

            if (aSTListener != null)
                aSTListener.endRequestingProducts(this);

            // The helper's failure result becomes a 300303 error with its text.
            MOError   aError   = new MOError(300303, aResult.toString());
            aListener.requestProductsFailure(aError);
            return;
        }

        /***********************************************************************
         * Request success.
         ***********************************************************************/
        // Update information.
        HashMap<String, MOProduct> aProducts = mProducts;
        String                     aID;
        String                     aCategory;
        String                     aTitle;
        String                     aDescr;
        String                     aPrice;
        String                     aCurrency;
        long                       aMicrosPrice;
        SkuDetails                 aItem;
        String                     aLocale;
        Set<Map.Entry<String, SkuDetails>> aItems;
        String                     aItemType;
        MOProduct[]                aProductList;

        // Cleared before reading, so products of an earlier query do not survive a new one.
        aProducts.clear();

        // Get all products.
        Map<String, SkuDetails> aMap = aInv.getSkuDetails();

        // An empty result is still reported as success, with an empty array.
        if (aMap.isEmpty()) {
            aProductList = new MOProduct[0];
            MOLog.info("GBilling.onQIF: SkuDetails are empty");
        }
        else {
            // Iterate product list.
            aItems = aMap.entrySet();
            // Sized from the entry set and filled one per entry, so every slot of aProductList is
            // set when the loop ends.
            aProductList = new MOProduct[aItems.size()];
            int         aIdx      = 0;

            // Extract all products.
            aLocale = MOPlatform.instance().getLocale();

            for (Map.Entry<String, SkuDetails> aEntry : aItems) {
                // Get ID and product.
                aID    = aEntry.getKey();
                aItem  = aEntry.getValue();

                // Create product based on the information just got from Google.
                aTitle        = aItem.getTitle();
                aDescr        = aItem.getDescription();
                aPrice        = aItem.getPrice();
                aCurrency     = aItem.getPriceCurrencyCode();
                aCategory     = "";
                // Price in micros, one million per currency unit; a price of 0.99 gives 990000.
                aMicrosPrice  = aItem.getPriceAmountMicros();

                // Category and the last argument are always empty strings for Google products.
                MOProduct aProduct = new MOProduct(aID, billingChannel(), aLocale,
                        aTitle, aDescr, aPrice, aCurrency, aCategory,
                        aMicrosPrice, "");

                aProductList[aIdx++] = aProduct;
                // A duplicate key cannot occur because the source is a map.
                aProducts.put(aID, aProduct);
            }
        }

        // Check for purchases
        List<Purchase> aList2 = aInv.getAllPurchases();

        if (aList2.isEmpty())
            MOLog.info("GBilling.onQIF: purchases are empty");
        else {
            // Complete pending in-app purchases.
            for (Purchase aPurchase0 : aList2) {
                aItemType = aPurchase0.getItemType();

                // Only "inapp" purchases are completed; other item types are skipped. Each one
                // goes through completeOrder and is reported as a bought product, and mPurchase
                // ends as the last one handled.
                if (aItemType.equals("inapp"))
                    completeOrder(aPurchase0);
            }
        }

        // The end call comes before requestProductsSuccess, after any buy results from
        // completeOrder.
        if (aSTListener != null)
            aSTListener.endRequestingProducts(this);

        // List of products is updated.
        aListener.requestProductsSuccess(aProductList);
    }

    /**
     * Purchase flow finished callback.
     */
    @Override
    public void onIabPurchaseFinished(IabResult aResult, Purchase aInfo) {
        int               aCode;
        StateListener aSTListener = mStateListener;
        MOTradeListener   aListener = mTradeListener;

        MOLog.info("GBilling.onIPF: " + aResult + ", Info: " + aInfo);
        // The response code alone selects the branch; aInfo is only read on success.
        aCode = aResult.getResponse();

        switch (aCode) {
            // User cancelled.
            case -1005: {
                // Cancellation is reported as 300106, separate from the 300107 used for other
                // failures.
                mPurchasing = false;
                mOrder = null;
                MOLog.info("GBilling.onIPF: cancelled - " + aResult);

                // User pressed cancel or back.
                if (aSTListener != null)
                    aSTListener.endBuyProduct(this);

                // Callback.
                if (aListener != null) {
                    MOError aError =
                            new MOError(300106, aResult.toString());
                    aListener.buyProductFailure(aError);
                }
                break;
            }

            // Success.
            case 0: {
                // completeOrder checks the purchase state, clears the purchasing flag and reports
                // success or failure.
                completeOrder(aInfo);
                break;
            }

            // The user already owns the item and has not consumed it yet.
            case 7: {
                // The order is read before being cleared so its product can still be re-queried.
                MOOrder aOrder = mOrder;
                mPurchasing = false;
                mOrder = null;

                IabHelper aHelper = mHelper;

                // Query the owned item again.
                if ((aHelper == null) || !mConnected)
                    MOLog.info("GBilling.onIPF: IabHelper is not setup");
                else {
                    if (aOrder == null) {
                        MOLog.info("GBilling.onIPF: invalid order");
                    }
                    else {
                        List<String> aList = new ArrayList<String>();
                        MOProduct    aProduct = aOrder.getProduct();
                        // The re-query targets only this product; if the owned item shows up,
                        // onQueryInventoryFinished completes it through completeOrder, so a 300107
                        // failure here may be followed by a success.
                        aList.add(aProduct.getIdentifier());

                        try {
                            // If the helper is busy the exception is swallowed and the owned item
                            // is not re-queried.
                            aHelper.queryInventoryAsync(true, aList, null, this);
                        }
                        catch (IabHelper.IabAsyncInProgressException aAE) {
                            // Ignored.
                        }
                    }
                }

                if (aSTListener != null)
                    aSTListener.endBuyProduct(this);

                if (aListener != null) {
                    MOError aError = new MOError(300107, aResult.toString());
                    aListener.buyProductFailure(aError);
                }
                break;
            }

            // Other failures.
            default: {
                // Every other response code ends the purchase with 300107 and the helper's result
                // text.
                mPurchasing = false;
                mOrder = null;

                if (aSTListener != null)
                    aSTListener.endBuyProduct(this);

                // Callback.
                if (aListener != null) {
                    MOError aError =
                            new MOError(300107, aResult.toString());
                    aListener.buyProductFailure(aError);
                }
                break;
            }
        }
    }

    /**
     * Callback for consume.
     */
    @Override
    public void onConsumeFinished(Purchase aInfo, IabResult aResult) {
        MOLog.info("GBilling.onCF: " + aResult + aInfo);

        MOTradeListener   aListener   = mTradeListener;
        StateListener aSTListener = mStateListener;

        // endConsume runs first, whatever the result, to close the bracket opened in consume.
        if (aSTListener != null)
            aSTListener.endConsume(this);

        // Check the result.
        if (aResult.isSuccess()) {
            HashMap<String, Object> aMap = new HashMap<>();
            aMap.put("arg.channel", billingChannel());
            // The payload is the order ID that purchase passed to launchPurchaseFlow.
            aMap.put("arg.order", aInfo.getDeveloperPayload());
            aListener.consumeSuccess(aMap);
        } else {
            if (aListener != null) {
                // Failure reports 300303 with the helper's result text.
                MOError aError = new MOError(300303, "Result: " + aResult);
                aListener.consumeFailure(aError);
            }
        }
    }

    /**************************************************************************
     * Event handlers
     **************************************************************************/

    /**
     * Complete the order according to the purchase state.
     */
    private void completeOrder(Purchase aInfo) {
        MOLog.info("GBilling.completeOrder: " + aInfo);
        // Stored before the state check, so even a failed state leaves it available to consume.
        mPurchase = aInfo;

        String aPhase;
        // State 0 means purchased and leads to choSuccess; every other state fails with 300105 and
        // a message naming the state, e.g. state 1 gives "Unprocessed purchase state 1".
        int    aState   = aInfo.getPurchaseState();

        switch (aState) {
            // Purchased.
            case 0: {
                choSuccess();
                break;
            }

            // Any other state is a failure.
            case 1:
                aPhase = "Unprocessed purchase state 1";
                choFailure(aPhase);
                break;

            case 2:
                aPhase = "Unprocessed purchase state 2";
                choFailure(aPhase);
                break;

            default:
                aPhase = "Unprocessed purchase state " + aState;
                choFailure(aPhase);
                return;
        }
    }

    /**
     * Google rejects payment.
     * @param aDescr The description of rejection.
     */
    private void choFailure(String aDescr) {
        MOLog.info(aDescr);
        // Cleared so a new purchase is accepted after the failure.
        mPurchasing = false;
        mOrder = null;

        MOTradeListener   aListener   = mTradeListener;
        StateListener aSTListener = mStateListener;

        // The end call also fires for purchases completed from an inventory query, where no
        // startBuyProduct was called.
        if (aSTListener != null)
            aSTListener.endBuyProduct(this);

        if (aListener == null) {
            MOLog.info("GBilling.choFailure: invalid trade listener");
            return;
        }

        // The description carries the purchase state, the only detail the listener receives.
        MOError aError = new MOError(300105, aDescr);
        aListener.buyProductFailure(aError);
    }

    /**
     * Google accepts the payment.
     */
    private void choSuccess() {
        // Cleared before the listener is called, so the listener may start a new purchase.
        mPurchasing = false;
        mOrder = null;

        MOTradeListener   aListener   = mTradeListener;
        StateListener aSTListener = mStateListener;

        if (aSTListener != null)
            aSTListener.endBuyProduct(this);

        if (aListener == null) {
            MOLog.info("GBilling.choSuccess: invalid trade listener");
            return;
        }

        // Reached from completeOrder, which has just set mPurchase, so this check fails only if
        // another path calls choSuccess.
        Purchase aPurchase = mPurchase;

        if (aPurchase == null) {
            MOLog.info("GBilling.choSuccess: invalid purchase");
            MOError aError = new MOError(100102, "Invalid purchase");
            aListener.buyProductFailure(aError);
            return;
        }

        HashMap<String,Object> aOrder  = new HashMap<>();
        aOrder.put("arg.channel", billingChannel());
        // "arg.order" is the developer payload, i.e. the order ID set in purchase; the gp_ keys
        // carry Google's order ID, the purchase JSON and its signature as returned by the helper.
        aOrder.put("arg.order", aPurchase.getDeveloperPayload());
        aOrder.put("gp_order", aPurchase.getOrderId());
        aOrder.put("gp_json", aPurchase.getOriginalJson());
        aOrder.put("gp_sign", aPurchase.getSignature());
        aListener.buyProductSuccess(aOrder);
    }

    /**************************************************************************
     * Public key getters/setters
     **************************************************************************/

    public void setPublicKey(String aPubKey) {
        // Only the stored key changes; an already created helper keeps the key it was built with.
        mPublicKey = aPubKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public boolean isPublicKeySet() {
        // An empty string counts as not set.
        return ((mPublicKey != null) && !mPublicKey.isEmpty());
    }
}
