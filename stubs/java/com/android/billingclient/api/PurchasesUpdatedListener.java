// Stand-in for Google Play Billing (com.android.billingclient.api): purchase flow answers; not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the flow did not end in a purchase. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
