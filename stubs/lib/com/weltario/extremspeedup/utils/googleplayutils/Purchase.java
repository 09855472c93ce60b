/*
 * Stand-in for Google Play in-app billing (a billing service that can't be had here): a purchase
 * record. The stand-in IabHelper never makes one, since billing is unavailable.
 */
package com.weltario.extremspeedup.utils.googleplayutils;

public class Purchase {
    private String sku;
    private String originalJson;
    private String signature;
    private String developerPayload;

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
