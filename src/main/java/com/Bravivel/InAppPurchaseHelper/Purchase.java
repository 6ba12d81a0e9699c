/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw string and
 * signature beside the three fields it reads; the getters only return what was stored.
 */
package com.Bravivel.InAppPurchaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store signed it: the purchase data JSON and its signature.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;
    /**
     * Kept exactly as passed in, since the signature belongs to this text and not to the parsed
     * fields.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Only text that does not parse as a JSON object makes the constructor throw; a missing
        // key does not, because each field is read with optString.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
