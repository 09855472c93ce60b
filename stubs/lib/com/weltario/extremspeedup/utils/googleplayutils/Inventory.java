/*
 * Stand-in for Google Play in-app billing (a billing service that can't be had here): the products
 * and owned purchases found by a query. With billing unavailable it stays empty.
 */
package com.weltario.extremspeedup.utils.googleplayutils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
