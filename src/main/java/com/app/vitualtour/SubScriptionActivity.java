/*
 * Connects a Play Billing client when the screen opens, looks up the one subscription product once
 * setup finishes, and keeps its details for the subscribe button. The button starts the purchase
 * flow only after those details have arrived. The activity is its own purchase listener, so the
 * flow's outcome comes back through onPurchasesUpdated, which acknowledges purchases, writes the
 * paid flag to Realm and closes.
 */
package com.app.vitualtour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;

import java.util.Collections;
import java.util.List;

import io.realm.Realm;

/**
 * Offers the subscription. A purchase marks the property of the "PropertyID" extra paid and returns
 * RESULT_OK with the "isMultiRes" extra it was given; a cancelled or failed flow closes without it.
 */
public class SubScriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The only product id queried, and it is queried as a subscription.
     */
    public static final String SUBSCRIPTION_ID = "virtual_tour_subscription";
    private BillingClient billingClient;
    /**
     * Stays null until the details query answers OK with at least one item; until then a tap on
     * subscribe does nothing.
     */
    private SkuDetails mSkuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // setListener(this) sends every purchase result, success or cancel, to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(SUBSCRIPTION_ID))
                        .setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(params, (result, list) -> {
                    // Only the first returned item is kept, since the query asks for a single id.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                        mSkuDetails = list.get(0);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        findViewById(R.id.back_tv).setOnClickListener(view -> finish());
        findViewById(R.id.subscribe_cv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSkuDetails != null) {
                    billingClient.launchBillingFlow(SubScriptionActivity.this,
                            BillingFlowParams.newBuilder().setSkuDetails(mSkuDetails).build());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancel, an error or an empty list finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            finish();
            return;
        }
        for (Purchase purchase : purchases) {
            // Already acknowledged purchases are skipped; the acknowledge result is not awaited,
            // so the paid flag below is written straight away.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
                });
            }
        }
        Realm realm = RealmController.with(this).getRealm();
        PropertyBean bean = RealmController.getInstance().getProperty(getIntent().getStringExtra("PropertyID"));
        // Realm only allows changes to a managed object inside a write transaction.
        realm.beginTransaction();
        bean.setPaid(true);
        realm.commitTransaction();

        Intent data = new Intent();
        // The caller's flag is echoed back unchanged, or false if it was not sent.
        data.putExtra("isMultiRes", getIntent().getBooleanExtra("isMultiRes", false));
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
