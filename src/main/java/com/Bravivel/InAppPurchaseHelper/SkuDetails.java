/*
 * Parses one product-details JSON string into typed fields, all in the constructor, and then only
 * hands them out through getters. The raw JSON is kept so toString can show it unchanged.
 */
package com.Bravivel.InAppPurchaseHelper;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mSku;
    String mType;
    String mItemType;
    String mFormattedPrice;
    double mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    String mCurrencyCode;
	String mCurrencySymbol;

    /**
     * Fills the item type with "inapp" when no type is given.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.mItemType = itemType;
        this.mJson = jsonSkuDetails;
        JSONObject jsonObject = new JSONObject(mJson);
        // optString does not throw on a missing key, so within these reads only unparsable JSON
        // raises JSONException.
        mSku = jsonObject.optString("productId");
        mType = jsonObject.optString("type");
        mFormattedPrice = jsonObject.optString("price");
		mTitle = jsonObject.optString("title");
		mCurrencyCode = jsonObject.optString("price_currency_code");
        mDescription = jsonObject.optString("description");
        // The price comes from integer micros: 1990000 divided by 1000000.0 gives 1.99, and a
        // missing key gives optLong's default of 0 and so 0.0.
        mPrice=jsonObject.optLong("price_amount_micros")/1000000.0;
        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 code, so an unrecognised price_currency_code makes construction fail with that
        // unchecked exception.
        Currency currency = Currency.getInstance(mCurrencyCode);

        // getSymbol uses the default locale, so the same currency code can give different symbols
        // on devices with different locale settings.
        mCurrencySymbol = currency.getSymbol();

    }

    public String getSku() {
        return mSku;
    }
    public String getType() {
        return mType;
    }
    public double getPrice() {
        return mPrice;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getDescription() { return mDescription; }
    public String getCurrencyCode() { return mCurrencyCode;}
    public String getFormattedPrice() { return mFormattedPrice; }
    public String getCurrencySymbol() { return mCurrencySymbol; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
