/*
 * Wraps Google Play's billing service, API version 3, for inapp items. startSetup binds the
 * service, and the connection callback keeps its interface in mService, which every later call
 * uses. Purchases, queries and consumes therefore need setup to have connected first.
 * launchPurchaseFlow stores the request code and listener that handleActivityResult later checks
 * and calls, so one purchase flow is tracked at a time. queryInventoryAsync gathers owned
 * purchases page by page, then SKU details, on a new thread. Purchase results and owned purchases
 * both pass through verifyPurchase.
 */
package com.Bravivel.InAppPurchaseHelper;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Drives Google Play in-app billing (version 3) for one-time "inapp" products: binds to the
 * billing service, queries the inventory off the main thread, runs the buy screen and consumes.
 * Every purchase must carry a signature that verifies with the app's public key; one that does
 * not is a failed purchase and is left out of the inventory.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when bindService returns false, not only when it comes as a
     * reply from the store.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own failures
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // Keys of the service's bundles and of the buy screen's result
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_PACKAGE = "com.android.vending";
    static final int API_VERSION = 3;

    boolean mDebugLog = false;
    Context mContext;
    String mSignatureBase64;
    /**
     * Set in onServiceConnected and set to null on disconnect. Every billing call dereferences it,
     * so calls made before connection or after a disconnect throw NullPointerException.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper at construction, so results from queryInventoryAsync's worker
     * thread are delivered to listeners on the main thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by launchPurchaseFlow and read by handleActivityResult; a second flow overwrites the
     * first one's code and listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * base64PublicKey is the app's RSA public key (X.509, base64) that purchase signatures are
     * checked with.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps only the application context, not the Context passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service; the listener hears on the main thread whether in-app billing
     * is there and supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Each call makes a new ServiceConnection and keeps it in mServiceConn. Android runs its
        // callbacks on the main thread.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Asks whether API 3 supports inapp items. Any non-zero code is passed to the
                    // listener as a failed setup, carrying that code.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        // setPackage restricts the bind to the Play Store package, so no other app handling the
        // action can take it.
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(BILLING_PACKAGE);
        // A false return means nothing was bound. The listener then hears at once, on the calling
        // thread, with code 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * Opens the store's buy screen for sku; its result must come back through
     * handleActivityResult with the same requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved only after the store agreed to the buy intent, so a refused intent leaves the
            // previous flow's code and listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The three zeros are flagsMask, flagsValues and extraFlags. The result arrives in the
            // activity's onActivityResult with this requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the buy screen's result; false when requestCode is not the purchase flow's. A
     * purchase whose signature does not verify is reported as a failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode)
            return false;
        IabResult result;
        Purchase purchase = null;
        // Branches in order: no data, success with a purchase, RESULT_OK with a store error code,
        // cancel, and any other result code. A missing RESPONSE_CODE extra counts as 0, so
        // RESULT_OK without a code is taken as success.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // Missing data or signature is raised as a JSONException, so it ends in the same
                // bad-response result as JSON that cannot be parsed.
                if (purchaseData == null || dataSignature == null)
                    throw new JSONException("no purchase data or signature");
                // The Purchase is built before verification so that its SKU can appear in a
                // failure message. It is passed on only when the result succeeds.
                purchase = new Purchase(purchaseData, dataSignature);
                result = verifyPurchase(purchaseData, dataSignature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data: " + e.getMessage());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // For example, an extra of 7 gives an IabResult with response 7, which isFailure
            // reports as a failure.
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        // On a verification failure the listener receives null, even though the purchase data
        // parsed.
        mPurchaseListener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Queries the owned purchases (and, with querySkuDetails, the details of the owned SKUs and
     * of moreSkus) on a worker thread; the listener hears on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result if either query step
                // fails; inv then stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Purchases are queried first because querySkuDetails builds its SKU list from the owned
     * purchases. A non-OK code, a remote failure or a JSON error each becomes an IabException
     * carrying the store's code, -1001 or -1002.
     */
    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inv = new Inventory();
        try {
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            if (querySkuDetails) {
                r = querySkuDetails(inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Pages through owned items. Each reply may carry a continuation token that is sent with the
     * next call, and the loop ends on a null or empty token. A non-OK page returns its code at
     * once, and missing lists return -1002.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null)
                return IABHELPER_BAD_RESPONSE;
            // Both lists are read by the same index, so signatureList must be at least as long as
            // purchaseDataList. An entry that does not verify is logged and skipped, not treated
            // as an error.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                else
                    Log.w(TAG, "Purchase signature verification FAILED, left out: " + purchaseDataList.get(i));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Lists the owned SKUs, then adds any of moreSkus not already listed. For example, owned
     * [coins_100] with moreSkus [coins_100, sword] gives [coins_100, sword]. An empty list
     * succeeds without calling the service.
     */
    int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase p : inv.getAllPurchases())
            skuList.add(p.getSku());
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skuList.contains(sku))
                    skuList.add(sku);
        if (skuList.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // When there is no details list, a non-OK response code is returned as it is, and an OK
        // code without a list becomes -1002.
        if (responseList == null) {
            int response = skuDetails.getInt(RESPONSE_CODE);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : responseList)
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Gives the purchase back to the store so that it can be bought again.
     */
    public void consume(Purchase itemInfo) throws IabException {
        // A null or empty token fails with -1007 before the service is contacted. A non-OK reply
        // throws with the store's code.
        String token = itemInfo.getToken();
        if (token == null || token.length() == 0)
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            logDebug("Successfully consumed sku: " + itemInfo.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo.getSku(), e);
        }
    }

    /**
     * True only when signature is the RSA (SHA1withRSA) signature of signedData under the app's
     * public key; a missing or unreadable key or signature fails.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call, so a bad key makes every check return
            // false and no purchase verifies.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The check covers the exact UTF-8 bytes of the purchase JSON as received, so that
            // string must reach here unchanged, without being reparsed or reformatted.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
