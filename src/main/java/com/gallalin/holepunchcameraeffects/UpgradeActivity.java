/*
 * Shows a message page with a purchase button for the one in-app product. onCreate connects the
 * billing client and, once setup succeeds, queries that product's details into skuDetails. The
 * button starts the billing flow only after those details have arrived; until then it shows an
 * unavailable message. Purchase results come back in onPurchasesUpdated, which stores the unlock
 * flag and closes the screen. onDestroy ends the connection.
 */
package com.gallalin.holepunchcameraeffects;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import java.util.Collections;
import java.util.List;

/**
 * Offers the one purchase that unlocks the app for good, through the store's billing client.
 */
public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The product id that is queried and bought.
     */
    public static final String SKU = "unlock_forever";

    BillingClient billingClient;
    /**
     * Stays null until the details query returns a product, and the button checks it before
     * buying.
     */
    SkuDetails skuDetails;
    TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_page);
        message = findViewById(R.id.message);
        message.setText("Unlock the app for good: no time limit and no ads.");
        Button buy = findViewById(R.id.action_button);
        buy.setText("Purchase");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also happens when setup failed or the query found no product.
                if (skuDetails == null) {
                    message.setText("The store is unavailable right now. Please try again later.");
                    return;
                }
                billingClient.launchBillingFlow(UpgradeActivity.this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            }
        });

        // setListener routes purchase results to onPurchasesUpdated; the billing library requires
        // enablePendingPurchases to be called before build.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On a failed setup nothing is queried, so skuDetails stays null.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(SKU))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> list) {
                        // Only the first entry is kept, because the query asks for a single
                        // product.
                        if (list != null && !list.isEmpty()) skuDetails = list.get(0);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection together with the activity.
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * A completed purchase unlocks the app; the settings screen acknowledges it when it resumes.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Cancellations and errors return early without any change.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) return;
        for (Purchase purchase : list) {
            // Pending purchases do not unlock anything; only the PURCHASED state does.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Stored before finish, so the settings screen can see the flag when it resumes.
                new PreferenceManager(this).storeValue("isPermanantlyUnlocked", true);
                Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
                // The return stops at the first purchased item, so the unlock runs only once.
                finish();
                return;
            }
        }
    }
}
