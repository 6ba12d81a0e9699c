package com.Bravivel.InAppPurchaseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: product details and owned purchases, each by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /** Null when the query returned no details for the SKU. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public List<SkuDetails> getAllSkus() { return new ArrayList<SkuDetails>(mSkuMap.values()); }

    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
