// Stand-in for Google Play Billing (com.android.billingclient.api): a local billing service that answers unpaid; not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Answers as an account that owns nothing: queries return no purchases and a launched flow comes
 * back to the listener as USER_CANCELED. Only the test hooks below can change that. Every answer
 * to a listener is posted to the main looper, as the real service answers asynchronously.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // Purchases owned by the account, shared by every client as the store account is.
    private static final List<Purchase> sOwnedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    private static volatile boolean sApproveNextFlow = false;

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted here, and flows then go unanswered; the Play library's
         * build() throws IllegalArgumentException instead.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /** TEST HOOK: the account owns a purchase of this product from now on (state PURCHASED, not acknowledged). */
    public static void addTestPurchase(String skuType, String sku) {
        sOwnedPurchases.add(new Purchase(skuType, sku, "token-" + UUID.randomUUID()));
    }

    /** TEST HOOK: the next launched billing flow succeeds instead of being cancelled. */
    public static void approveNextTestPurchase() {
        sApproveNextFlow = true;
    }

    /** TEST HOOK: forgets every purchase and a pending approval, back to the unpaid account. */
    public static void resetTestPurchases() {
        sOwnedPurchases.clear();
        sApproveNextFlow = false;
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the Play
     * service, which can fail to connect or drop the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (sOwnedPurchases) {
            for (Purchase purchase : sOwnedPurchases) {
                if (purchase.getSkuType().equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    /** Every asked product exists in this store, of the asked type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Returns OK without showing any purchase screen; the outcome comes only through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean approved = sApproveNextFlow;
        sApproveNextFlow = false;
        final SkuDetails details = params.getSkuDetails();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (approved) {
                    Purchase purchase = new Purchase(details.getType(), details.getSku(), "token-" + UUID.randomUUID());
                    sOwnedPurchases.add(purchase);
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                } else {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                            "User canceled"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase found = null;
        synchronized (sOwnedPurchases) {
            for (Purchase purchase : sOwnedPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    found = purchase;
                }
            }
        }
        final BillingResult result;
        if (found != null) {
            found.setAcknowledged();
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }
}
