package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import billing.StandInStore;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the game's part for purchases (list the products, buy one) on the stand-in store, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesExample
{
    @Test public void run() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's part: the stand-in store answers the billing service's bind intent.
        StandInStore store = new StandInStore(activity, "{\"productId\":\"coins_100\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"100 coins\",\"description\":\"A bag of coins\"}");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);

        // Unity calls PurchasesManager's private methods through JNI.
        PurchasesManager purchases = PurchasesManager.GetInstance();
        Method init = PurchasesManager.class.getDeclaredMethod("SarbaPurchaseManager_Init", String.class, String.class, String.class);
        Method buy = PurchasesManager.class.getDeclaredMethod("SarbaPurchaseManager_PurchaseProduct", String.class, int.class);
        init.setAccessible(true);
        buy.setAccessible(true);
        String products = "{\"coins\":{\"ID\":\"coins_100\",\"Name\":\"Coins\",\"Consumable\":true},"
                + "\"sword\":{\"ID\":\"sword\",\"Name\":\"Sword\",\"Consumable\":false}}";
        System.out.println("Init: " + init.invoke(purchases, "Store", "the app's public key", products));
        // The listing runs on a worker thread and answers on the main thread.
        for (int i = 0; i < 500 && !UnityPlayer.messages.contains("Store.NewProductListState(END)"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("PurchaseProduct: " + buy.invoke(purchases, "coins_100", 1));
        // The buy screen ends cancelled; its result reaches the activity as the host delivers it.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, store.buyScreenResult());

        System.out.println("Unity got " + UnityPlayer.messages);
    }
}
