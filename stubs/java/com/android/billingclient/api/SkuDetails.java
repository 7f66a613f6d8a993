// Stand-in for Google Play Billing (com.android.billingclient.api): a product of the store; not the real library.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;

    SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }
}
