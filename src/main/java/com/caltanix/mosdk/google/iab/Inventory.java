package com.caltanix.mosdk.google.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: product details keyed by SKU, and the owned purchases whose
 * signatures verified.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap    = new HashMap<>();
    private final List<Purchase>          mPurchases = new ArrayList<>();

    public Map<String, SkuDetails> getSkuDetails() {
        // Returns the live map; callers' changes show up here.
        return mSkuMap;
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }

    public void addSkuDetails(SkuDetails aDetails) {
        // A later entry for the same SKU replaces the earlier one.
        mSkuMap.put(aDetails.getSku(), aDetails);
    }

    public void addPurchase(Purchase aPurchase) {
        mPurchases.add(aPurchase);
    }
}
