/*
 * Wraps the billing client in one shared instance that sells a single in-app product and unlocks
 * ad-free mode. connectAndRestore must run first. Once the connection succeeds, it fetches the
 * product's details, which are kept for the purchase flow and whose price is copied into
 * MainActivity.premiumMessage, and it replays owned purchases through handlePurchase.
 * launchPurchaseFlow stores the caller's listener. purchaseUpdateListener then routes each result
 * either to handlePurchase, which acknowledges the purchase and writes the unlock flags, or to
 * onPurchaseCanceled.
 */
package pelrafen.tool.instasave.download;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import pelrafen.tool.instasave.MainActivity;
import pelrafen.tool.instasave.analytics.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    Context context;

    private BillingClient billingClient;
    /**
     * Set only by the querySkuDetails callback once the product is found, and launchPurchaseFlow
     * passes it on as it is, so the query started by connectAndRestore must have finished before a
     * purchase is launched.
     */
    private SkuDetails skuDetails;
    private static BillingManager instance;
    /**
     * Listener from the latest launchPurchaseFlow call; it is replaced on each launch and stays
     * set afterwards, so later updates and restores also reach it.
     */
    private PurchaseListener purchaseListener;

    /**
     * Field initializers run before this body, so purchaseUpdateListener is already assigned when
     * it is registered here; every purchase result from launchBillingFlow arrives there.
     */
    private BillingManager(Context context) {
        this.context = context;
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context argument, and
     * the first caller's context is the one used for preference writes.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null)
            instance = new BillingManager(context);
        return instance;
    }

    /**
     * Requests details for the single product id; the async callback scans the returned list for
     * that id, stores the match and copies its formatted price string into
     * MainActivity.premiumMessage.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("instasave_remove_ads");

        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if ("instasave_remove_ads".equals
                                    (skuDetails.getSku())) {
                                BillingManager.this.skuDetails = skuDetails;
                               MainActivity.premiumMessage = BillingManager.this.skuDetails.getPrice();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * A code of 0 with a non-null list sends each purchase to handlePurchase; every other outcome,
     * including code 0 with a null list, reports a cancel to the listener.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            // 0: OK
            if (billingResult.getResponseCode() == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == 1) {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseCanceled();
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseCanceled();
                // Handle any other error codes.
            }
        }
    };

    /**
     * Acts only on completed purchases. This runs for new purchases and for purchases replayed by
     * connectAndRestore, and the isAcknowledged check keeps a repeat call from acknowledging
     * twice. The listener is notified for any completed product, before the ad-removal flags are
     * written.
     */
    void handlePurchase(Purchase purchase) {
        // 1: purchased
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder
                        params =
                        AcknowledgePurchaseParams.newBuilder();
                params.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams
                        acknowledgePurchaseParams = params.build();
                // Acknowledgement is asynchronous; the unlock flags below are written without
                // waiting for its result.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
            if (purchaseListener != null)
            purchaseListener.onPurchaseCompleted();

            if (purchase.getSkus().contains("instasave_remove_ads")) {
                PrefsStore.putBoolean(context, Constants.removeAdsPurchasedKey, true);
                PrefsStore.putBoolean(context, Constants.autoSaveKey, true);
                // This static flag only lasts for the current process; the stored
                // removeAdsPurchasedKey value is what outlives a restart.
                Constants.adsEnabled = false;
            }
        }
    }

    private AcknowledgePurchaseResponseListener acknowledgeListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            };


    /**
     * Nothing else works until onBillingSetupFinished reports code 0, and then both product
     * details and owned purchases are requested. A failed setup or a disconnect leaves the client
     * unconnected until this is called again.
     */
    public void connectAndRestore() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready. You can query purchases here.

                    querySkuDetails();
                    // Replays purchases the store already records as owned, so the ad-free flags
                    // are rewritten on each successful connection.
                    billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        }
                    });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The response code of launchBillingFlow is discarded; the caller hears the outcome only
     * through purchaseUpdateListener.
     */
    public void launchPurchaseFlow(Activity parent, PurchaseListener listener) {
        purchaseListener = listener;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = builder.build();

        billingClient.launchBillingFlow(parent, flowParams).getResponseCode();
    }


   /**
    * onPurchaseCompleted fires once per completed purchase handled while a listener is set,
    * restored ones included.
    */
   public interface PurchaseListener {
        void onPurchaseCompleted();

        void onPurchaseCanceled();
    }
}
