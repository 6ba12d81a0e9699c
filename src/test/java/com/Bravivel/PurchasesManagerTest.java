/*
 * Plays both sides of PurchasesManager's billing flow: the game side calls its private
 * SarbaPurchaseManager_ methods by reflection, and the host side binds the billing service Intent
 * to a StandInStore and feeds buy-screen results back through the activity. launch resets the
 * manager singleton, builds a product list of twelve entries of which the store knows eleven, and
 * clears UnityPlayer.messages, so each test sees only its own Store messages. Because KEY verifies
 * no signature, the tests expect paid and owned purchases to be turned down.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import billing.StandInStore;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/** Plays the game (calls through JNI, by reflection) and the host (billing bind, buy screen result). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesManagerTest
{
    /** Not an RSA key: no signature verifies, so no purchase passes the check. */
    static final String KEY = "bm90IGEga2V5";
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    MainActivity activity;
    StandInStore store;
    PurchasesManager manager;
    /**
     * Built up in launch as the game's product JSON, keyed p0 to p11.
     */
    String products = "";

    /** The store sells sku0..sku10; the game configures sku0..sku11 (sku5 is not consumable). */
    @Before public void launch() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // details has room for 11 while the loop runs to 12, so sku11 is configured for the game
        // but unknown to the store and later shows up as an invalid product ID.
        String[] details = new String[11];
        for (int i = 0; i < 12; i++) {
            if (i < 11)
                details[i] = "{\"productId\":\"sku" + i + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"T\",\"description\":\"About " + i + "\"}";
            // For i = 0 this appends {"p0":{"ID":"sku0","Name":"Item 0","Consumable":true}; later
            // entries start with a comma, and only i = 5 writes "Consumable":false.
            products += (i == 0 ? "{" : ",") + "\"p" + i + "\":{\"ID\":\"sku" + i + "\",\"Name\":\"Item " + i + "\",\"Consumable\":" + (i != 5) + "}";
        }
        products += "}";
        store = new StandInStore(activity, details);
        // Binding an Intent with the billing action and the Play Store package now reaches store,
        // so the manager talks to StandInStore.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
        // Clearing the static mso_Instance makes GetInstance build a new manager for each test
        // instead of reusing one set up by an earlier test.
        Field instance = PurchasesManager.class.getDeclaredField("mso_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = PurchasesManager.GetInstance();
        UnityPlayer.messages.clear();
    }

    /** Calls SarbaPurchaseManager_<name> as the game does; with awaited set, then runs the main thread until Unity gets "Store.<awaited>" and returns (and forgets) what Unity got. */
    Object call(String awaited, String name, Object... args) throws Exception
    {
        // The method is found by name alone, so if several share it the last one listed wins; a
        // name that matches nothing leaves null and fails at setAccessible.
        Method method = null;
        for (Method m : PurchasesManager.class.getDeclaredMethods())
            if (m.getName().equals("SarbaPurchaseManager_" + name))
                method = m;
        method.setAccessible(true);
        Object result = method.invoke(manager, args);
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds, let
        // posted billing work finish; if the awaited message never arrives the loop just ends and
        // the messages so far are returned, so the assertions fail with them in view.
        for (int i = 0; awaited != null && i < 500 && !UnityPlayer.messages.contains("Store." + awaited); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (awaited == null)
            return result;
        // The messages are copied before clearing, so the returned list stays intact while later
        // calls start from an empty list.
        List<String> got = new ArrayList<String>(UnityPlayer.messages);
        UnityPlayer.messages.clear();
        return Arrays.asList(result, got);
    }

    @Test public void initListsEveryConfiguredProductInBatchesOfTen() throws Exception
    {
        // Before Init the manager is not enabled. The awaited Init sends START, one
        // NewProductInformation for each of sku0 to sku10, InvalidProductID for sku11 and END: 1 +
        // 11 + 1 + 1 = 14 messages.
        assertEquals(false, call(null, "IsEnabled"));
        List<?> answer = (List<?>) call("NewProductListState(END)", "Init", "Store", KEY, products);
        assertEquals(true, answer.get(0));
        List<?> got = (List<?>) answer.get(1);
        assertEquals(14, got.size());
        assertEquals("Store.NewProductListState(START)", got.get(0));
        for (int i = 0; i < 11; i++)
            assertTrue(got.get(i + 1).toString().startsWith("Store.NewProductInformation({\"ID\":\"sku" + i + "\""));
        // The store's 990000 micros and "$0.99" are expected as Price 0.99, Currency "$" and
        // FormattedCurrency "$0.99".
        assertEquals("Store.NewProductInformation({\"ID\":\"sku10\",\"Name\":\"Item 10\",\"Price\":0.99,\"Currency\":\"$\","
                + "\"CurrencyCode\":\"USD\",\"FormattedCurrency\":\"$0.99\",\"Description\":\"About 10\"})", got.get(11));
        assertEquals("Store.InvalidProductID(sku11)", got.get(12));
        // Twelve IDs are asked for in batches of at most ten, so the store sees one request of 10
        // and one of 2.
        assertEquals(Arrays.asList(10, 2), Arrays.asList(store.detailRequests.get(0).size(), store.detailRequests.get(1).size()));
        assertEquals(true, call(null, "IsEnabled"));
        assertEquals(true, call(null, "IsLoggedIn"));
        assertEquals(false, call(null, "Disconnect"));
    }

    @Test public void badProductJsonOrFailedSetupListsNothing() throws Exception
    {
        // Init answers false at once when a product lacks Name or the text is not JSON. When the
        // service cannot be bound, Init still answers true and sends START and END with no
        // products between, and the manager stays disabled.
        assertEquals(false, call(null, "Init", "Store", KEY, "{\"p0\":{\"ID\":\"sku0\",\"Consumable\":true}}"));
        assertEquals(false, call(null, "Init", "Store", KEY, "not json"));
        shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
        assertEquals(Arrays.asList(true, Arrays.asList("Store.NewProductListState(START)", "Store.NewProductListState(END)")),
                call("NewProductListState(END)", "Init", "Store", KEY, products));
        assertEquals(false, call(null, "IsEnabled"));
    }

    @Test public void unpaidPurchaseIsCancelledAndSoIsOneFailingTheSignatureCheck() throws Exception
    {
        // A purchase before Init fails, and while the sku0 buy screen is open a second purchase is
        // refused; cancelling that screen sends TransactionCancelled for the product being bought.
        assertEquals(false, call(null, "PurchaseProduct", "sku0", 1));
        call("NewProductListState(END)", "Init", "Store", KEY, products);
        assertEquals(true, call(null, "PurchaseProduct", "sku0", 1));
        assertEquals(false, call(null, "PurchaseProduct", "sku1", 1));
        IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(PurchasesManager.RC_REQUEST, buyScreen.requestCode);
        shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, store.buyScreenResult());
        assertEquals(Arrays.asList("Store.TransactionCancelled(sku0)"), UnityPlayer.messages);

        // The test's own paid answer: its signature does not verify, so the purchase fails.
        UnityPlayer.messages.clear();
        assertEquals(true, call(null, "PurchaseProduct", "sku1", 1));
        // A paid answer whose signature does not verify against KEY is reported as cancelled, and
        // nothing is left pending.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sku1\",\"purchaseToken\":\"t1\"}");
        shadowOf(activity).callOnActivityResult(PurchasesManager.RC_REQUEST, Activity.RESULT_OK, paid);
        assertEquals(Arrays.asList("Store.TransactionCancelled(sku1)"), UnityPlayer.messages);
        assertEquals(false, call(null, "HasPendingTransactions"));
    }

    @Test public void ownedPurchasesFailingTheSignatureCheckAreNeitherRestoredNorPending() throws Exception
    {
        // Restore before Init answers false. After Init, two owned purchases with unverifiable
        // signatures leave nothing pending, processing and finishing them answer false, and a
        // restore reports only RestoreSuccess with no product.
        assertEquals(false, call(null, "RestoreTransactions"));
        store.addOwned("{\"productId\":\"sku5\",\"purchaseToken\":\"t5\"}", "c2lnbmVk");
        store.addOwned("{\"productId\":\"sku0\",\"purchaseToken\":\"t0\"}", "c2lnbmVk");
        call("NewProductListState(END)", "Init", "Store", KEY, products);
        assertEquals(false, call(null, "HasPendingTransactions"));
        assertEquals(false, call(null, "ProcessPendingTransactions"));
        assertEquals(false, call(null, "FinishTransaction", "t0"));
        assertEquals(Arrays.asList(true, Arrays.asList("Store.RestoreSuccess()")), call("RestoreSuccess()", "RestoreTransactions"));
    }

    @Test public void localeCountryPrefersTheSim() throws Exception
    {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country is returned as given, lower case kept; with an empty SIM country the
        // answer falls back to the locale's country, US here.
        shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("fr", call(null, "GetLocaleCountry"));
        shadowOf(telephony).setSimCountryIso("");
        assertEquals("US", call(null, "GetLocaleCountry"));
    }
}
