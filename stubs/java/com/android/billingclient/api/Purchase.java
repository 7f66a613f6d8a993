// Stand-in for Google Play Billing (com.android.billingclient.api): an owned purchase; not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mBillingResult = billingResult;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }

    private final String mSkuType;
    private final String mSku;
    private final String mPurchaseToken;
    private volatile boolean mAcknowledged = false;

    Purchase(String skuType, String sku, String purchaseToken) {
        mSkuType = skuType;
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    String getSkuType() {
        return mSkuType;
    }

    void setAcknowledged() {
        mAcknowledged = true;
    }

    /**
     * A fixed value: every purchase here reads as PURCHASED, while Play Billing also reports
     * PENDING and UNSPECIFIED_STATE, which this stub does not define.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(mSku);
        return skus;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
