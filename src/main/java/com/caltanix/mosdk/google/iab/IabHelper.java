/*
 * Runs in-app billing against the store's billing service. startSetup binds and checks support;
 * after that, launchPurchaseFlow, queryInventoryAsync and consumeAsync each claim the single async
 * slot through flagStartAsync and release it through flagEndAsync. Queries and consumes call the
 * service on a new thread and post their listener to the main looper. A purchase instead holds its
 * listener and request code until handleActivityResult matches them. Every purchase read from the
 * store passes verifyPurchase against the base64 public key before it counts as good.
 * disposeWhenFinished unbinds at once or when the running operation ends, and mDisposed then stops
 * setup, query and consume reports.
 */
package com.caltanix.mosdk.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.caltanix.mosdk.MOLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper: talks to the Google Play store's billing service (API 3) and verifies
 * each purchase's signature with the app's public key.
 * One async operation (query, purchase or consume) runs at a time. Queries and consumes run on a
 * worker thread and report on the main thread; a purchase reports from handleActivityResult.
 */
public class IabHelper {
    /**
     * Called at most once per startSetup: on the main thread from onServiceConnected, or at once
     * on the caller's thread when binding fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult aResult);
    }

    /**
     * Receives the inventory even when aResult is a failure; purchases and details added before
     * the failure are still in it.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult aResult, Inventory aInv);
    }

    /**
     * aInfo is null on every failure except VERIFICATION_FAILED, where the parsed but unverified
     * purchase is passed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult aResult, Purchase aInfo);
    }

    /**
     * Runs on the main thread with the same purchase that was given to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase aInfo, IabResult aResult);
    }

    /** Thrown when an async operation is asked for while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String aMessage) {
            super(aMessage);
        }
    }

    // Store response codes.
    private static final int BILLING_UNAVAILABLE = 3;
    // Helper codes.
    private static final int REMOTE_EXCEPTION    = -1001;
    /**
     * Also returned by responseCode for a code that is not a number, and for store replies missing
     * their data lists; all helper codes are negative, apart from the store codes used here (0 for
     * OK, 3).
     */
    private static final int BAD_RESPONSE        = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED  = -1004;
    private static final int USER_CANCELLED      = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int MISSING_TOKEN       = -1007;
    private static final int UNKNOWN_ERROR       = -1008;
    private static final int INVALID_CONSUMPTION = -1010;

    /**
     * Sent as the API version on every service call; setup succeeds only if the store supports
     * this version for in-app items.
     */
    private static final int    API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Extra keys of the purchase result intent; queryPurchases reads the same data under the list
     * keys instead.
     */
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Holds the application context rather than the one passed in, so binding and unbinding use
     * the same context even when an Activity was given.
     */
    private Context           mContext;
    private final String      mSignatureBase64;
    /**
     * Bound to the main looper, so reports posted by endAsync run on the main thread whichever
     * thread finished the work.
     */
    private final Handler     mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnection or by dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean           mDebugLog;
    /**
     * True only after isBillingSupported returned 0; until then flagStartAsync refuses every async
     * operation, and dispose clears it again.
     */
    private boolean           mSetupDone;
    private boolean           mDisposed;
    /**
     * Set when disposal is asked for during an operation; flagEndAsync then performs it.
     */
    private boolean           mDisposeAfterAsync;
    /**
     * Read and written under this object's lock in flagStartAsync, flagEndAsync and
     * disposeWhenFinished, which keeps operations to one at a time.
     */
    private boolean           mAsyncInProgress;
    private String            mAsyncOperation = "";
    /**
     * Request code of the pending purchase flow; handleActivityResult ignores results carrying any
     * other code.
     */
    private int               mRequestCode;
    /**
     * Non-null only while a launched purchase flow waits for its result; cleared when the result
     * is reported and by dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context aContext, String aBase64PublicKey) {
        mContext = aContext.getApplicationContext();
        mSignatureBase64 = aBase64PublicKey;
    }

    public void enableDebugLogging(boolean aEnable) {
        mDebugLog = aEnable;
    }

    /**
     * Binds to the store's billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener aListener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName aName) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName aName, IBinder aService) {
                // A dispose before the connection arrives drops the result, so the setup listener
                // is not called in that case.
                if (mDisposed)
                    return;

                // asInterface returns null for a null binder, which the check below reports as
                // billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(aService);
                IabResult aResult;

                if (mService == null) {
                    aResult = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
                }
                else {
                    try {
                        int aResponse = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // Only a 0 response marks setup done; any other store code becomes the
                        // result's response, e.g. 3 gives a failure with response 3.
                        mSetupDone = (aResponse == 0);
                        aResult = new IabResult(aResponse, mSetupDone ? "Setup successful"
                                : "Billing v3 is not supported");
                    }
                    catch (RemoteException aE) {
                        aResult = new IabResult(REMOTE_EXCEPTION, "RemoteException during setup");
                    }
                }

                logDebug("Setup finished: " + aResult);
                aListener.onIabSetupFinished(aResult);
            }
        };

        // Setting the package makes the bind intent explicit, which bindService requires on
        // current Android versions.
        Intent aIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        aIntent.setPackage("com.android.vending");

        // bindService returns false when nothing matches. The connection is then cleared, so
        // dispose will not unbind it, and the listener is called at once on this thread.
        if (!mContext.bindService(aIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            aListener.onIabSetupFinished(
                    new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * Unbinds now, or when the running async operation ends; no listener is called afterwards.
     */
    public synchronized void disposeWhenFinished() {
        // Checked under the same lock flagEndAsync takes, so disposal happens now or is picked up
        // when the running operation ends, never lost in between.
        if (mAsyncInProgress)
            mDisposeAfterAsync = true;
        else
            dispose();
    }

    /**
     * Leaves the helper unusable: with mSetupDone false, flagStartAsync throws
     * IllegalStateException, and mDisposed suppresses later reports.
     */
    private void dispose() {
        logDebug("Disposing");

        // Unbinds only when bindService succeeded; after a failed bind or an earlier dispose,
        // mServiceConn is already null.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);

        mSetupDone = false;
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase flow for an in-app item; the outcome comes back through
     * handleActivityResult with aRequestCode.
     * @param aExtraData The developer payload, returned in the purchase data.
     */
    public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode,
            OnIabPurchaseFinishedListener aListener, String aExtraData)
            throws IabAsyncInProgressException {
        // Throws before any store call if setup is not done or another operation runs; from here
        // on every path must end the async state.
        flagStartAsync("launchPurchaseFlow");
        IabResult aResult;

        try {
            Bundle aBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), aSku,
                    ITEM_TYPE_INAPP, aExtraData);
            // A missing code counts as OK, a non-numeric one as BAD_RESPONSE; see responseCode.
            int aResponse = responseCode(aBundle.get(RESPONSE_CODE));

            if (aResponse != 0) {
                aResult = new IabResult(aResponse, "Unable to buy item");
            }
            else {
                PendingIntent aIntent = aBundle.getParcelable("BUY_INTENT");
                // Code and listener are stored before launching so handleActivityResult can match
                // the result; the async slot stays held until that result arrives.
                mRequestCode = aRequestCode;
                mPurchaseListener = aListener;
                aActivity.startIntentSenderForResult(aIntent.getIntentSender(), aRequestCode,
                        new Intent(), 0, 0, 0);
                // Returning here keeps the operation open; handleActivityResult ends it.
                return;
            }
        }
        catch (IntentSender.SendIntentException aE) {
            aResult = new IabResult(SEND_INTENT_FAILED, "Failed to send intent");
        }
        catch (RemoteException aE) {
            aResult = new IabResult(REMOTE_EXCEPTION, "RemoteException while launching purchase");
        }

        // On the failure paths the async state ends before the listener runs, so the listener may
        // start another operation; aInfo is null.
        mPurchaseListener = null;
        flagEndAsync();
        aListener.onIabPurchaseFinished(aResult, null);
    }

    /**
     * Handles the purchase flow's activity result.
     * @return @c true if the result belongs to the pending purchase flow, or @c false otherwise.
     */
    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Captured before the field is cleared below.
        OnIabPurchaseFinishedListener aListener = mPurchaseListener;

        // False means the result is not this helper's: another request code, or no flow pending
        // because it was already handled, never launched or disposed.
        if ((aRequestCode != mRequestCode) || (aListener == null))
            return false;

        // Cleared first, so a repeated delivery of the same result returns false.
        mPurchaseListener = null;
        flagEndAsync();

        if (aData == null) {
            aListener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Null data in result"),
                    null);
            return true;
        }

        // Extras can be absent; a missing code then counts as 0, and the outcome rests on
        // aResultCode alone.
        int    aResponse = responseCode(aData.getExtras() == null ? null
                : aData.getExtras().get(RESPONSE_CODE));
        String aJson = aData.getStringExtra(INAPP_PURCHASE_DATA);
        String aSignature = aData.getStringExtra(INAPP_DATA_SIGNATURE);
        logDebug("Purchase result " + aResultCode + ", response " + aResponse);

        // RESULT_OK with code 0 is checked further, and RESULT_OK with another code reports that
        // code. RESULT_CANCELED reports USER_CANCELLED whatever the code, and any other result
        // code gives UNKNOWN_PURCHASE_RESPONSE. E.g. RESULT_OK with code 7 gives a failure with
        // response 7.
        if ((aResultCode == Activity.RESULT_OK) && (aResponse == 0)) {
            if ((aJson == null) || (aSignature == null)) {
                aListener.onIabPurchaseFinished(
                        new IabResult(UNKNOWN_ERROR, "Purchase data or signature missing"), null);
                return true;
            }

            Purchase aPurchase;

            try {
                // Parsed before verification, so malformed JSON is reported as BAD_RESPONSE
                // whatever its signature.
                aPurchase = new Purchase(ITEM_TYPE_INAPP, aJson, aSignature);
            }
            catch (JSONException aE) {
                aListener.onIabPurchaseFinished(
                        new IabResult(BAD_RESPONSE, "Failed to parse purchase data"), null);
                return true;
            }

            // On a bad signature the parsed purchase is still handed over, with a
            // VERIFICATION_FAILED result.
            if (!verifyPurchase(aJson, aSignature)) {
                aListener.onIabPurchaseFinished(
                        new IabResult(VERIFICATION_FAILED, "Signature verification failed"),
                        aPurchase);
                return true;
            }

            aListener.onIabPurchaseFinished(new IabResult(0, "Success"), aPurchase);
        }
        else if (aResultCode == Activity.RESULT_OK) {
            aListener.onIabPurchaseFinished(new IabResult(aResponse, "Problem purchasing item"),
                    null);
        }
        else if (aResultCode == Activity.RESULT_CANCELED) {
            aListener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled"), null);
        }
        else {
            aListener.onIabPurchaseFinished(
                    new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }

        return true;
    }

    /**
     * Queries owned in-app purchases only.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener aListener)
            throws IabAsyncInProgressException {
        // The same as asking for no SKU details.
        queryInventoryAsync(false, null, null, aListener);
    }

    /**
     * Queries owned in-app purchases and, if asked, the details of aMoreItemSkus.
     * Subscriptions are not used, so aMoreSubsSkus is ignored.
     */
    public void queryInventoryAsync(final boolean aQuerySkuDetails,
            final List<String> aMoreItemSkus, List<String> aMoreSubsSkus,
            final QueryInventoryFinishedListener aListener)
            throws IabAsyncInProgressException {
        // Claimed on the caller's thread, so an IabAsyncInProgressException reaches the caller
        // before any thread starts.
        flagStartAsync("refresh inventory");

        // The service calls can block, so they run on a fresh thread; the report returns through
        // endAsync to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new Inventory for each query; the listener gets it even on failure, holding
                // whatever was added before the failure.
                final Inventory aInv = new Inventory();
                final IabResult aResult = queryInventory(aInv, aQuerySkuDetails, aMoreItemSkus);

                // The slot is freed before the report is posted, so the listener can start the
                // next operation.
                endAsync(new Runnable() {
                    @Override
                    public void run() {
                        aListener.onQueryInventoryFinished(aResult, aInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes an owned in-app purchase so that it can be bought again.
     */
    public void consumeAsync(final Purchase aPurchase, final OnConsumeFinishedListener aListener)
            throws IabAsyncInProgressException {
        // Same pattern as the inventory query: claim the slot here, call the store on a new
        // thread, report through endAsync.
        flagStartAsync("consume");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult aResult = consume(aPurchase);

                endAsync(new Runnable() {
                    @Override
                    public void run() {
                        aListener.onConsumeFinished(aPurchase, aResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Purchases come first. SKU details are fetched only if that succeeded, details were asked for
     * and a list was given. RemoteException maps to REMOTE_EXCEPTION and a JSON parse error to
     * BAD_RESPONSE.
     */
    private IabResult queryInventory(Inventory aInv, boolean aQuerySkuDetails, List<String> aSkus) {
        try {
            int aResponse = queryPurchases(aInv);

            if ((aResponse == 0) && aQuerySkuDetails && (aSkus != null))
                aResponse = querySkuDetails(aInv, aSkus);

            return new IabResult(aResponse, (aResponse == 0) ? "Inventory refresh successful"
                    : "Error refreshing inventory");
        }
        catch (RemoteException aE) {
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
        }
        catch (JSONException aE) {
            return new IabResult(BAD_RESPONSE, "Error parsing JSON response");
        }
    }

    /**
     * Adds the owned purchases whose signatures verify.
     * @return The store's response, or VERIFICATION_FAILED if any signature failed.
     */
    private int queryPurchases(Inventory aInv) throws RemoteException, JSONException {
        // Kept across pages, so one bad signature makes the whole result VERIFICATION_FAILED while
        // the verified purchases are still added.
        boolean aVerifyFailed = false;
        // Null asks for the first page; later pages pass the store's continuation token.
        String  aToken = null;

        do {
            Bundle aOwned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, aToken);
            int aResponse = responseCode(aOwned.get(RESPONSE_CODE));

            // A failing page ends the loop with the store's code; purchases added from earlier
            // pages stay in the inventory.
            if (aResponse != 0)
                return aResponse;

            ArrayList<String> aData = aOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> aSigns = aOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The two lists are paired by index, so a missing list or unequal sizes give
            // BAD_RESPONSE.
            if ((aData == null) || (aSigns == null) || (aData.size() != aSigns.size()))
                return BAD_RESPONSE;

            for (int aIdx = 0; aIdx < aData.size(); ++aIdx) {
                String aJson = aData.get(aIdx);
                String aSign = aSigns.get(aIdx);

                if (verifyPurchase(aJson, aSign))
                    aInv.addPurchase(new Purchase(ITEM_TYPE_INAPP, aJson, aSign));
                else
                    aVerifyFailed = true;
            }

            // A null or empty token ends paging; e.g. a first page with token "a" and a second
            // with none make two getPurchases calls.
            aToken = aOwned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(aToken));

        return aVerifyFailed ? VERIFICATION_FAILED : 0;
    }

    /**
     * Adds the details of aSkus, asked in batches of 20 as the store allows.
     */
    private int querySkuDetails(Inventory aInv, List<String> aSkus)
            throws RemoteException, JSONException {
        // E.g. 45 SKUs go out in three calls, for items 0-19, 20-39 and 40-44. An empty list makes
        // no call and returns 0.
        for (int aFrom = 0; aFrom < aSkus.size(); aFrom += 20) {
            Bundle aQuery = new Bundle();
            // subList gives a List view, so it is copied into the ArrayList that
            // putStringArrayList needs.
            aQuery.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<>(aSkus.subList(aFrom, Math.min(aFrom + 20, aSkus.size()))));
            Bundle aDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, aQuery);
            ArrayList<String> aList = aDetails.getStringArrayList("DETAILS_LIST");

            // Without a details list the store's code is returned, or BAD_RESPONSE if that code is
            // absent or OK. Details from earlier batches remain.
            if (aList == null) {
                int aResponse = responseCode(aDetails.get(RESPONSE_CODE));
                return (aResponse != 0) ? aResponse : BAD_RESPONSE;
            }

            // addSkuDetails keys by SKU, so a repeated SKU keeps its last details. A detail
            // without productId throws JSONException, which queryInventory turns into
            // BAD_RESPONSE.
            for (String aJson : aList)
                aInv.addSkuDetails(new SkuDetails(aJson));
        }

        return 0;
    }

    private IabResult consume(Purchase aPurchase) {
        // Every Purchase this helper builds has type inapp, so this refuses only purchases built
        // elsewhere with another type.
        if (!ITEM_TYPE_INAPP.equals(aPurchase.getItemType()))
            return new IabResult(INVALID_CONSUMPTION, "Items of type '" + aPurchase.getItemType()
                    + "' can't be consumed");

        // Purchase yields an empty token when its JSON has neither token key; the store is not
        // called then.
        if (TextUtils.isEmpty(aPurchase.getToken()))
            return new IabResult(MISSING_TOKEN, "Purchase has no token");

        try {
            // The store's code is passed through, with 0 meaning consumed.
            int aResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
                    aPurchase.getToken());
            return new IabResult(aResponse, (aResponse == 0) ? "Successful consume"
                    : "Error consuming purchase");
        }
        catch (RemoteException aE) {
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while consuming");
        }
    }

    /**
     * Checks the purchase data's SHA1withRSA signature against the base64 X.509 public key. A key
     * or signature that can't be decoded fails the check.
     */
    private boolean verifyPurchase(String aData, String aSignature) {
        // A missing key, data or signature fails before any crypto work.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(aData)
                || TextUtils.isEmpty(aSignature)) {
            MOLog.error("IabHelper: purchase verification failed, missing data");
            return false;
        }

        try {
            Signature aSig = Signature.getInstance("SHA1withRSA");
            // The key is decoded again on every call. Bad base64 gives IllegalArgumentException
            // and a bad key spec a GeneralSecurityException, both caught below.
            aSig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature is checked over the UTF-8 bytes of the JSON string exactly as
            // received.
            aSig.update(aData.getBytes(StandardCharsets.UTF_8));

            if (aSig.verify(Base64.decode(aSignature, Base64.DEFAULT)))
                return true;

            MOLog.error("IabHelper: signature verification failed");
        }
        catch (GeneralSecurityException | IllegalArgumentException aE) {
            MOLog.error("IabHelper: purchase verification failed - " + aE);
        }

        return false;
    }

    /** Reads a response code, which the store may give as an int or a long; none means OK. */
    private static int responseCode(Object aCode) {
        if (aCode == null)
            return 0;

        // E.g. Integer 0 or Long 0L give 0, Long 6L gives 6, and a String gives BAD_RESPONSE.
        return (aCode instanceof Number) ? ((Number) aCode).intValue() : BAD_RESPONSE;
    }

    private synchronized void flagStartAsync(String aOperation) throws IabAsyncInProgressException {
        // IllegalStateException is unchecked, unlike the in-progress exception, and covers calls
        // before setup succeeded as well as after dispose.
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up, can't " + aOperation);

        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + aOperation
                    + ") because another async operation (" + mAsyncOperation
                    + ") is in progress.");

        mAsyncOperation = aOperation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + aOperation);
    }

    /**
     * A deferred dispose runs right after the slot is freed; endAsync checks mDisposed afterwards
     * for that reason.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;

        if (mDisposeAfterAsync)
            dispose();
    }

    /** Ends the async operation, then reports on the main thread unless disposed meanwhile. */
    private void endAsync(Runnable aReport) {
        flagEndAsync();

        // mDisposed is read after flagEndAsync, so a dispose deferred until this moment also
        // cancels the report.
        if (!mDisposed)
            mHandler.post(aReport);
    }

    private void logDebug(String aText) {
        if (mDebugLog)
            MOLog.info("IabHelper: " + aText);
    }
}
