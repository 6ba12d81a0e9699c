/*
 * Wraps an IabHelper billing session as a single shared instance. Init parses a JSON product
 * catalog into three parallel lists and starts billing setup asynchronously; setup then queries
 * the store in batches of at most ten SKUs, gathering details and purchases until every catalog
 * SKU is covered. A normal pass queues owned consumables as awaiting purchases, reports each
 * product between START and END state messages, and marks the manager connected; a restore pass
 * reports owned non-consumables instead. Purchases go through launchPurchaseFlow, whose result
 * returns through OnActivityResult to the purchase listener, and each success stays in the
 * awaiting list until FinishTransaction removes it by token. Purchase, restore and finish return
 * false until the first normal pass has finished.
 */
package com.Bravivel;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.Bravivel.InAppPurchaseHelper.IabException;
import com.Bravivel.InAppPurchaseHelper.IabHelper;
import com.Bravivel.InAppPurchaseHelper.IabResult;
import com.Bravivel.InAppPurchaseHelper.Inventory;
import com.Bravivel.InAppPurchaseHelper.Purchase;
import com.Bravivel.InAppPurchaseHelper.SkuDetails;
import com.leanplum.Leanplum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesManager extends MainActivityCallback
{

    /**
     * Tag passed with every log and error message from this class.
     */
    static final String LOGNAME = "PurchasesManager_GP";
    /**
     * Request code handed to launchPurchaseFlow; OnActivityResult forwards only results carrying
     * this code to the helper.
     */
    static final int RC_REQUEST = 10001;


    // InAppBillingHelper
    private IabHelper m_InAppBillingHelper;

    /**
     * Receiver of every SendUnityMessage call; it is set during Init before setup starts, so all
     * async callbacks address the right object.
     */
    private String m_GameObjectName = "";
    /// The purpose of this flag is to note if the user tries to restore his previous purchases
    private boolean m_RestoringProducts = false;
    /**
     * Set when ProcessPendingTransactions replays awaiting purchases; FinishTransaction clears it
     * and sends PendingTransactionCompleted once the awaiting list becomes empty.
     */
    private boolean m_ProcessingPendingProducts = false;
    /**
     * Turns true only at the end of a normal, non-restore query pass; IsEnabled and IsLoggedIn
     * both return it.
     */
    private boolean m_Connected = false;

    /**
     * Parallel lists: index i in all three describes the same catalog entry, in JSON key iteration
     * order. The product report and IsProductConsumable rely on the indices lining up.
     */
    private ArrayList<String> m_WaitingProductNameList = null;
    private ArrayList<String> m_WaitingProductSKUList = null;
    private ArrayList<Boolean> m_WaitingProductConsumable = null;
    /**
     * An empty string means no purchase flow is running; PurchaseProduct refuses while it is
     * non-empty, and the purchase listener resets it in every branch.
     */
    private String m_CurrentTransactionSKU = "";
    /**
     * Purchases delivered to the game but not yet finished, matched by token in FinishTransaction.
     * It is created in Init, so pending-transaction calls assume Init has run.
     */
    private ArrayList<Purchase> m_AwaitingPurchases = null;
    /**
     * Accumulate results across batches of one pass; they are created when a pass starts at index
     * 0 and set to null after its last batch.
     */
    private ArrayList<SkuDetails> m_QueriedDetailsList = null;
    private ArrayList<Purchase> m_QueriedPurchaseList = null;

    /**
     * Batch cursors: Current is the next catalog index to query, Last is where the running batch
     * began, and Last == 0 marks the first batch of a pass.
     */
    private int mi_CurrentQueryingProductID = 0;
    private int mi_LastQueryingProductID = 0;
    /**
     * Upper bound on SKUs per store query. Example with 23 SKUs: batches cover indices 0–9, 10–19
     * and 20–22, so the listener fires three times.
     */
    private static int msi_MaxQueryCount = 10;


    /**
     * Created on the first GetInstance call and returned on every later one.
     */
    private static PurchasesManager mso_Instance = null;


    public static PurchasesManager GetInstance()
    {
        if (mso_Instance == null)
            mso_Instance = new PurchasesManager();
        return mso_Instance;
    }


    //===============================================================
    private boolean SarbaPurchaseManager_Init(String gameObjectName, String mKey, String inventoryData)
    {
        //Make sure it is not initialized more than once
        if (m_InAppBillingHelper == null)
        {
            /// Parse the SKU list
            if (!GenerateSKUList(inventoryData))
                return false;


            // Stored only after the catalog parsed, so a failed parse leaves the previous name and
            // no helper.
            m_GameObjectName = gameObjectName;

            /// Create the list of awaiting transactions
            m_AwaitingPurchases = new ArrayList<Purchase>();

            // Create the helper
            m_InAppBillingHelper = new IabHelper(MainActivity.GetInstance(), mKey);
            // Helper debug output follows the activity's own logging setting.
            m_InAppBillingHelper.enableDebugLogging(MainActivity.GetInstance().IsLoggingEnabled());

            // Setup runs asynchronously, so Init returns true before its outcome is known. On
            // failure the game gets START immediately followed by END, meaning an empty product
            // list.
            m_InAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    if (!result.isSuccess())
                    {
                        // Oh noes, there was a problem.
                        MainActivity.GetInstance().LogError(LOGNAME, "Problem setting up in-app billing: " + result);
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                        return;
                    }

                    // Guards against the helper field being cleared before this callback runs; the
                    // game again receives an empty product list.
                    if (m_InAppBillingHelper == null)
                    {
                        MainActivity.GetInstance().LogError(LOGNAME, "In-App Billing service was disposed while setting up helper");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                        return;
                    }

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                     mi_LastQueryingProductID = 0;
                     // Resets both cursors so the pass starts at index 0, which also makes the
                     // listener allocate fresh result lists.
                     mi_CurrentQueryingProductID = 0;
                    QueryInventory();
                }
            });

        }

        // Also returns true when the helper already exists, in which case the new catalog and name
        // are ignored.
        return true;
    }

    private void QueryInventory()
    {

        // The batch is built and sent on the UI thread, so the cursors advance when the runnable
        // runs, not when QueryInventory is called.
        MainActivity.GetInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity.GetInstance().Log(LOGNAME, "==> QueryInventory()");

                 // Records where this batch starts before the loop advances Current; the listener
                 // reads it to detect the first batch.
                 mi_LastQueryingProductID = mi_CurrentQueryingProductID;
                List<String> lockedListOfSkus = new ArrayList<String>();
                int currentBatchSize = 0;

                // Takes up to msi_MaxQueryCount SKUs from Current onward. With an empty catalog
                // the batch is empty and Current stays 0, which equals the size, so the listener
                // treats it as the last batch.
                while (  currentBatchSize < msi_MaxQueryCount &&
                         mi_CurrentQueryingProductID< m_WaitingProductSKUList.size())
                {
                    lockedListOfSkus.add(m_WaitingProductSKUList.get( mi_CurrentQueryingProductID));
                    currentBatchSize++;
                     mi_CurrentQueryingProductID++;
                }

                MainActivity.GetInstance().Log(LOGNAME, "==> QueryInventory from " + Integer.toString( mi_LastQueryingProductID) + " to " + Integer.toString( mi_CurrentQueryingProductID));
                // The true flag asks for SKU details as well as purchases; the listener either
                // requests the next batch or finishes the pass.
                m_InAppBillingHelper.queryInventoryAsync(true, lockedListOfSkus, m_GotInventoryListener);

            }
        });





    }

    // Parse the product list JSON into the waiting product lists
    private boolean GenerateSKUList(String productListJSON)
    {
        // Rebuild the product lists
        m_WaitingProductNameList = new ArrayList<String>();
        // All three lists are replaced before parsing, so a failure partway leaves only the
        // entries read before it.
        m_WaitingProductSKUList = new ArrayList<String>();
        m_WaitingProductConsumable = new ArrayList<Boolean>();

        // Every top-level value must be an object with ID, Name and a boolean Consumable; any
        // missing field throws and fails the whole parse. A repeated ID creates two entries, and
        // IsProductConsumable uses the first one.
        try
        {
            // Parse json data
            JSONObject dataArray = new JSONObject(productListJSON);

            // All elements
            Iterator<String> iter = dataArray.keys();
            Set<String> SKUSet = new HashSet<String>();

            // Iterate on elements
            while (iter.hasNext())
            {
                // Current product
                JSONObject productInfo = dataArray.getJSONObject(iter.next());
                // Grab its ID
                SKUSet.add(productInfo.getString("ID"));
                // Add product name
                m_WaitingProductNameList.add(productInfo.getString("Name"));
                // Add product SKU
                m_WaitingProductSKUList.add(productInfo.getString("ID"));
                // Add consumable setting
                m_WaitingProductConsumable.add(productInfo.getBoolean("Consumable"));
            }

            // Success only when every entry parsed.
            return true;
        } catch (JSONException e)
        {
            MainActivity.GetInstance().LogError(LOGNAME, "GenerateSKU JSON Exception: " + e.getMessage());
        }
        // Reached only through the catch; Init then returns false and leaves the helper uncreated.
        return false;
    }

    // Called when a batch of the inventory query is finished
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener()
            {
                // Handles each batch result; the batch chain ends here on an error, a missing
                // helper or the last batch.
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    MainActivity.GetInstance().Log(LOGNAME, "==> onQueryInventoryFinished()");

                    // Same guard as in setup: reports an empty product list and stops the chain.
                    if (m_InAppBillingHelper == null)
                    {
                        MainActivity.GetInstance().LogError(LOGNAME, "In-App Billing service was disposed while waiting for product information");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                        return;
                    }

                    // Is it a failure?
                    if (result.isFailure())
                    {
                        // A failed batch reports an empty list and stops; the cursors stay where
                        // they were until the next pass resets them.
                        MainActivity.GetInstance().LogError(LOGNAME, "Failed to query product information: " + result);
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                        return;
                    }

                    // Clear lists if we are at the start of the query list
                    if (mi_LastQueryingProductID == 0)
                    {
                        // Only the first batch of a pass allocates; later batches append to the
                        // same lists.
                        m_QueriedDetailsList = new ArrayList<SkuDetails>();
                        m_QueriedPurchaseList = new ArrayList<Purchase>();
                    }

                    // Gather the inventory contents
                    for (SkuDetails detail : inventory.getAllSkus())
                        m_QueriedDetailsList.add(detail);
                    // Purchases from every batch are collected, so the filtering below sees the
                    // whole catalog at once.
                    for (Purchase purchase : inventory.getAllPurchases())
                        m_QueriedPurchaseList.add(purchase);


                    // Don't query forever
                    if ( mi_CurrentQueryingProductID>= m_WaitingProductSKUList.size())
                    {
                        // Regular product list query (not restoring)
                        if (!m_RestoringProducts)
                        {
                            // Filter results
                            for (Purchase purchase : m_QueriedPurchaseList)
                            {
                                // Only pay attention of consumables
                                if (IsProductConsumable(purchase.getSku()))
                                {
                                    // Owned consumables are queued as awaiting, so the game can
                                    // replay them through ProcessPendingTransactions and finish
                                    // them.
                                    MainActivity.GetInstance().Log(LOGNAME, "==> Awaiting Purchase: " + purchase.getSku());
                                    m_AwaitingPurchases.add(purchase);
                                }
                            }
                            // Product reports are bracketed by START and END, with one
                            // NewProductInformation or InvalidProductID message per catalog entry
                            // in between.
                            MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");

                            // Walks the catalog order rather than the store results, so the name
                            // at each index matches its SKU.
                            for (int SKUid = 0; SKUid < m_WaitingProductSKUList.size(); SKUid++)
                            {
                                String currentSKU = m_WaitingProductSKUList.get(SKUid);
                                // Linear search over the accumulated details; null means the store
                                // returned nothing for this SKU.
                                SkuDetails details = GetQueriedDetail(currentSKU);

                                if (details != null)
                                {
                                    JSONObject newProductDetails = new JSONObject();
                                    try
                                    {
                                        MainActivity.GetInstance().Log(LOGNAME, "==> Valid SKU: " + currentSKU);
                                        // Fill the json
                                        newProductDetails.put("ID", currentSKU);
                                        newProductDetails.put("Name", m_WaitingProductNameList.get(SKUid));
                                        // Price fields are passed through as the store reports
                                        // them.
                                        newProductDetails.put("Price", details.getPrice());
                                        newProductDetails.put("Currency", details.getCurrencySymbol());
                                        newProductDetails.put("CurrencyCode", details.getCurrencyCode());
                                        newProductDetails.put("FormattedCurrency", details.getFormattedPrice());
                                        newProductDetails.put("Description", details.getDescription());

                                        // Send info
                                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductInformation", newProductDetails.toString());
                                    } catch (JSONException e1) {
                                        MainActivity.GetInstance().LogError(LOGNAME, "QueryInventory JSON Exception: " + e1.getMessage());
                                        // A JSON failure is reported to the game as an invalid
                                        // product ID.
                                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "InvalidProductID", currentSKU);
                                    }
                                }
                                else
                                {
                                    // A catalog SKU the store did not describe is reported as
                                    // invalid rather than dropped.
                                    MainActivity.GetInstance().LogError(LOGNAME, "'" + currentSKU + "': unknown product");
                                    MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "InvalidProductID", currentSKU);
                                }
                            }

                            MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                            // Only here does the manager become enabled, after the full product
                            // report.
                            m_Connected = true;
                        }
                        else
                        {
                            // The restore branch reports only non-consumables; consumables are
                            // handled through the awaiting list instead.
                            for (Purchase purchase : m_QueriedPurchaseList)
                            {
                                // Only pay attention of non-consumables
                                if (!IsProductConsumable(purchase.getSku()))
                                {
                                    JSONObject restoredPurchaseDetails = new JSONObject();
                                    try
                                    {

                                        MainActivity.GetInstance().Log(LOGNAME, "==> Restoring product: " + purchase.getSku());

                                        // Fill the json
                                        restoredPurchaseDetails.put("ProductID", purchase.getSku());
                                        // Quantity is always 1 per purchase record.
                                        restoredPurchaseDetails.put("Quantity", 1);
                                        restoredPurchaseDetails.put("Receipt", purchase.getToken());
                                        restoredPurchaseDetails.put("OS_Signature", purchase.getSignature());
                                        // Signature and original JSON are passed so the game can
                                        // verify the purchase itself.
                                        restoredPurchaseDetails.put("OS_Data", purchase.getOriginalJson());

                                    } catch (JSONException e1)
                                    {
                                        MainActivity.GetInstance().LogError(LOGNAME, "JSON Exception while restoring products: " + e1.getMessage());
                                    }
                                    MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "RestoredTransaction", restoredPurchaseDetails.toString());
                                }
                            }

                            // Sent after all RestoredTransaction messages, including when none
                            // matched.
                            MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "RestoreSuccess", "");

                            // We are no longer restoring, disable flag
                            m_RestoringProducts = false;
                            // The flag was cleared above, so the next pass is a normal product
                            // query again.
                            MainActivity.GetInstance().Log(LOGNAME, "==> Finished restoring transactions");

                        }

                        // Clear list
                        m_QueriedDetailsList.clear();
                        // Nulling forces the next pass to begin at index 0, which recreates the
                        // lists; GetQueriedDetail returns null until then.
                        m_QueriedDetailsList = null;
                        m_QueriedPurchaseList.clear();
                        m_QueriedPurchaseList = null;

                        // Marks the end of the batch chain for this pass.
                        MainActivity.GetInstance().Log(LOGNAME, "==> This was the last QueryInventory()");

                    }
                    else
                    {
                        // Query more
                        QueryInventory();
                    }

                }
            };

    // Retrieve SkuDetails
    private SkuDetails GetQueriedDetail(String sku)
    {
        // Returns null between passes, when the list has been cleared.
        if (m_QueriedDetailsList != null)
            for (SkuDetails querieddetail : m_QueriedDetailsList)
                if (sku.equals(querieddetail.getSku()))
                {
                    return querieddetail;
                }

        return null;
    }

    /**
     * Enabled and logged-in share one meaning: a normal query pass has finished.
     */
    private boolean SarbaPurchaseManager_IsEnabled()
    {
        return m_Connected;
    }

    private boolean SarbaPurchaseManager_IsLoggedIn()
    {
        return m_Connected;
    }

    private boolean SarbaPurchaseManager_Disconnect()
    {
        return false;
    }

    //===============================================================
    private boolean SarbaPurchaseManager_RestoreTransactions()
    {
        //===============================================================
        //Purpose: Restore non-consumable store items
        MainActivity.GetInstance().Log(LOGNAME, "==> RestoreTransactions()");

        // Restoring needs a finished normal pass, because the purchase list and helper are set up
        // by it.
        if (SarbaPurchaseManager_IsEnabled() == false)
            return false;

        // Don't restore until all purchases are processed
        if (SarbaPurchaseManager_HasPendingTransactions())
            return false;

        // We are restoring products
        m_RestoringProducts = true;

        // Query purchases starting from the first product
        mi_LastQueryingProductID = 0;
        // Restore reuses the same batching and listener, which branch on m_RestoringProducts once
        // the last batch arrives.
        mi_CurrentQueryingProductID = 0;
        QueryInventory();

        // True means the restore pass started; the game learns it finished from RestoreSuccess.
        return true;
    }



    //===============================================================
    private boolean SarbaPurchaseManager_PurchaseProduct(String productID, int quantity)
    {
        //===============================================================
        //Purpose: Purchase a product in the store

        MainActivity.GetInstance().Log(LOGNAME, "==> PurchaseProduct( " + productID + ", " + Integer.toString(quantity) + " )");

        // Disabled until the first normal product pass has completed.
        if (SarbaPurchaseManager_IsEnabled() == false)
            return false;

        // Already buying something else?
        if (m_CurrentTransactionSKU.length() != 0)
            return false;

        // Store current transaction for UI
        m_CurrentTransactionSKU = productID;

        // The result comes back through OnActivityResult, handleActivityResult and
        // m_PurchaseFinishedListener. The developer payload is empty, and it is what
        // SignalUnityPurchase later sends as TransactionID.
        m_InAppBillingHelper.launchPurchaseFlow(MainActivity.GetInstance(), productID, RC_REQUEST, m_PurchaseFinishedListener, "");

        // True means the flow was launched, not that the purchase succeeded.
        return true;
    }



    //===============================================================
    private boolean SarbaPurchaseManager_HasPendingTransactions()
    {
        //===============================================================
        //Purpose: Check if there is any pending purchases
        return m_AwaitingPurchases.size() > 0;
    }



    //===============================================================
    private boolean SarbaPurchaseManager_ProcessPendingTransactions()
    {
        //===============================================================
        //Purpose: Retrieve all pending purchases and process them

        MainActivity.GetInstance().Log(LOGNAME, "==> ProcessPendingTransactions()");

        // Returns false with nothing pending, and then the completion message is never sent.
        if (m_AwaitingPurchases.size() > 0)
        {
            m_ProcessingPendingProducts = true;

            // addToAwaiting is false because these purchases are already queued; true would add
            // duplicates.
            for (int i = 0; i < m_AwaitingPurchases.size(); i++)
                SignalUnityPurchase(m_AwaitingPurchases.get(i), false);

            return true;
        }

        return false;
    }

    //===============================================================
    private boolean SarbaPurchaseManager_FinishTransaction(String transactionIdentifier)
    {
        //===============================================================
        //Purpose: Finish the pending transaction (no longer needed)

        MainActivity.GetInstance().Log(LOGNAME, "==> FinishTransaction()");

        // When disabled, it returns false without searching or logging a missing token.
        if (SarbaPurchaseManager_IsEnabled())
        {
            for (int i = 0; i < m_AwaitingPurchases.size(); i++)
            {
                // The first purchase whose token matches the argument is the one finished.
                Purchase currentProduct = m_AwaitingPurchases.get(i);

                // Transaction found
                if (currentProduct.getToken().equals(transactionIdentifier))
                {
                    // Remove from list
                    m_AwaitingPurchases.remove(i);

                    // Consume the purchase
                    if (IsProductConsumable(currentProduct.getSku()))
                    {
                        try
                        {
                            // Consumes synchronously; a failure puts the purchase back at the end
                            // of the list so it stays pending and can be finished again.
                            // Non-consumables are only removed.
                            m_InAppBillingHelper.consume(currentProduct);
                        }
                        catch (IabException e)
                        {
                            // Error occured, re-add the purchase
                            m_AwaitingPurchases.add(currentProduct);
                            MainActivity.GetInstance().LogError(LOGNAME, "Error while consuming: " + e.getMessage());
                        }
                    }

                    // We were processing pending products
                    if (m_ProcessingPendingProducts && m_AwaitingPurchases.size() == 0)
                    {
                        // Cleared as soon as the list empties, so PendingTransactionCompleted
                        // fires once per replay.
                        m_ProcessingPendingProducts = false;
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "PendingTransactionCompleted", "");
                    }

                    // True whenever the token was found, even if consuming failed and the purchase
                    // went back on the list.
                    return true;
                }
            }

            // Logged only when enabled and no awaiting purchase carries the token.
            MainActivity.GetInstance().LogError(LOGNAME, "Cannot finish transaction... '" + transactionIdentifier + "' not found");
        }

        return false;
    }



    //===============================================================
    @Override
    public void OnActivityResult(int request, int response, Intent data)
    {
        // Results with other request codes are left for other handlers.
        if (request == RC_REQUEST)
            m_InAppBillingHelper.handleActivityResult(request, response, data);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                // Receives the outcome of launchPurchaseFlow; every failure path tells the game
                // which SKU was cancelled.
                public void onIabPurchaseFinished(IabResult result,
                                                  Purchase purchase)
                {

                    if (m_InAppBillingHelper == null)
                    {
                        MainActivity.GetInstance().LogError(LOGNAME, "In-App Billing service was disposed while purchasing a product");
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU);
                    }
                    else if (result.isFailure())
                    {
                        MainActivity.GetInstance().LogError(LOGNAME, "Error purchasing: " + result);
                        MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU);
                    }
                    else
                    {
                        // On success the purchase is tracked in Leanplum and then queued and
                        // reported to the game.
                        SignalLeanplum(purchase);
                        SignalUnityPurchase(purchase, true);
                    }

                    // Cleared in every branch, so a new purchase can start afterwards.
                    m_CurrentTransactionSKU = "";
                }
            };

    /**
     * Reports one purchase to the game as TransactionSuccess, optionally queuing it as awaiting
     * first.
     */
    private void SignalUnityPurchase(Purchase purchase, boolean addToAwaiting)
    {
        // Send the transaction
        try
        {
            // Wrap data in a json
            JSONObject newTransactionData = new JSONObject();
            newTransactionData.put("ProductID", purchase.getSku());
            // Each purchase is reported as quantity 1.
            newTransactionData.put("Quantity", 1);
            newTransactionData.put("Receipt", purchase.getToken());
            // The token is the Receipt the game must pass back to FinishTransaction. The developer
            // payload becomes TransactionID.
            newTransactionData.put("TransactionID", purchase.getDeveloperPayload());

            // Add the transaction to the awaiting list
            if (addToAwaiting)
                m_AwaitingPurchases.add(purchase);

            // Notify Unity of the transaction
            MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "TransactionSuccess", newTransactionData.toString());
        } catch (JSONException e)
        {
            // A put failure throws before the queue and the message, so the purchase is neither
            // queued nor reported.
            MainActivity.GetInstance().LogError(LOGNAME, "SignalUnity JSON Exception: " + e.getMessage());
        }
    }

    /**
     * Tracks a finished purchase in Leanplum using the store price of its SKU, obtained through a
     * separate inventory query.
     */
    private void SignalLeanplum(final Purchase purchase)
    {
        // The listener reads the purchased SKU's details from that inventory, then forwards the
        // product ID, price in micros and currency code to Leanplum.
        IabHelper.QueryInventoryFinishedListener lQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                //If failed
                if (result.isFailure() == true)
                {
                    // A failed query logs, sends a START/END pair to the game and skips tracking.
                    MainActivity.GetInstance().LogError(LOGNAME, "Failed to query product information: " + result);
                    MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "START");
                    MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "NewProductListState", "END");
                    return;
                }

                //Get the SKU
                SkuDetails skuDetails = inventory.getSkuDetails(purchase.getSku());
                try
                {
                    // Parses the text after the first colon of skuDetails.toString() as JSON to
                    // read productId, price_amount_micros and price_currency_code.
                    JSONObject jsonDetails = new JSONObject(skuDetails.toString().substring(skuDetails.toString().indexOf(":") + 1));
                    Leanplum.trackGooglePlayPurchase(jsonDetails.getString("productId"),
                            jsonDetails.getLong("price_amount_micros"),
                            jsonDetails.getString("price_currency_code"),
                            purchase.getOriginalJson(),
                            purchase.getSignature());
                }
                catch (JSONException e)
                {
                    MainActivity.GetInstance().LogError(LOGNAME, "SignalLeanplum JSON Exception: " + e.getMessage());
                }
            }
        };

        //Query the inventory
        m_InAppBillingHelper.queryInventoryAsync(lQueryFinishedListener);
    }

    /**
     * Consume-completion listener; it only logs when the helper field is null.
     */
    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (m_InAppBillingHelper == null)
            {
                MainActivity.GetInstance().LogError(LOGNAME, "In-App Billing service was disposed while consuming a product");
            }
        }
    };

    /// Tells if a SKU is consumable or not
    private boolean IsProductConsumable(String sku)
    {
        // Linear search in catalog order; the first matching SKU decides.
        for (int i = 0; i < m_WaitingProductSKUList.size(); i++)
            if (m_WaitingProductSKUList.get(i).equals(sku))
                return m_WaitingProductConsumable.get(i);

        // Unknown SKUs count as non-consumable. A normal pass skips them, a restore pass reports
        // them, and FinishTransaction removes them without consuming.
        return false;
    }



    //===============================================================
    private String SarbaPurchaseManager_GetLocaleCountry()
    {
        //===============================================================
        //Purpose: Returns the country code, from the SIM card if available, else from the default locale

        TelephonyManager telephonyManager = (TelephonyManager) MainActivity.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // Without telephony service it goes straight to the locale fallback.
        if (telephonyManager != null)
        {
            String tmCountry = telephonyManager.getSimCountryIso();

            // An empty or null SIM country falls through. Example: a device with no SIM returns
            // "", so the default locale's country is used.
            if (tmCountry != null && tmCountry.length() > 0)
            {
                return tmCountry;
            }
        }

        // Locale country code of the device default, which can itself be empty when the locale has
        // no region.
        return Locale.getDefault().getCountry();
    }


}
