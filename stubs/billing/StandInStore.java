// Stand-in for the Play Store's billing service (no store on this machine): it sells the products
// of the catalogue its caller gives it and answers unpaid. It owns nothing unless a test's own
// call adds a purchase, and its buy screen ends cancelled.
package billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub
{
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** The SKUs of each getSkuDetails call, in order. */
    public final List<List<String>> detailRequests = new ArrayList<List<String>>();
    /** Owned purchases by token: purchase data JSON and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** Each product is its details JSON (productId, price, price_amount_micros, price_currency_code, title, description). */
    public StandInStore(Context context, String... products) throws JSONException
    {
        this.context = context;
        for (String details : products)
            catalogue.put(new JSONObject(details).getString("productId"), details);
    }

    /** Only a test's own call makes the store own a purchase. */
    public synchronized void addOwned(String purchaseData, String signature) throws JSONException
    {
        owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[] { purchaseData, signature });
    }

    /** What the buy screen hands back (with Activity.RESULT_CANCELED): the buyer cancelled. */
    public Intent buyScreenResult()
    {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        detailRequests.add(skusBundle.getStringArrayList("ITEM_ID_LIST"));
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku));
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (!catalogue.containsKey(sku))
            return answer(ITEM_UNAVAILABLE);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
