/*
 * Connects the app to the Play Billing client, reports product prices and turns verified purchases
 * into unlocked features. startConnection must run first, because it builds the client that every
 * other method uses. Once setup succeeds, it fetches prices for four in-app SKUs and the purchases
 * the user already owns. Owned purchases, and new ones that come back from a billing flow, both go
 * through handlePurchase, which checks the signature, acknowledges the purchase if needed and then
 * calls grantEntitlements to write stored flags through Utility. Results reach the
 * PurchaseListener on the activity's UI thread, and failures are logged through AnalyticsLogger
 * rather than thrown to the caller.
 */
package app.billing;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.norvezo.tasknotes.Utility;

import app.analytics.AnalyticsLogger;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.SingleObserver;
import app.tasknotes.rx.RxWrappers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.rx.schedulers.Schedulers;
import app.util.SignatureVerifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the client's purchase listener in startConnection, so the result of every
 * launchBillingFlow call comes back into onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Activity used to show toasts, to post callbacks to its UI thread and to host the billing
     * flow.
     */
    private AppCompatActivity activity;
    /**
     * May be null. Every grant, reset and price path checks it first, so with a null listener no
     * stored flags are written and no prices are reported.
     */
    private PurchaseListener listener;
    /**
     * Null until startConnection runs. endConnection checks for null, but the query and purchase
     * methods do not and depend on their catch blocks to log the resulting exception.
     */
    private BillingClient billingClient;

    /**
     * Only stores references; nothing connects until startConnection is called.
     */
    public BillingManager(AppCompatActivity context, PurchaseListener listener) {
        this.activity = context;
        this.listener = listener;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        try {

            if (result.getResponseCode() == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (result.getResponseCode() == 1) {

                if (result.getDebugMessage() != null && result.getDebugMessage().length() > 0) {

                    Toast.makeText(activity, result.getDebugMessage(), Toast.LENGTH_LONG).show();

                    AnalyticsLogger.logErrorEvent("error_onPurchasesUpdated_USER_CANCELED", result.getDebugMessage());
                }
            } else {
                // Handle any other error codes.

                if (result.getDebugMessage() != null && result.getDebugMessage().length() > 0) {

                    Toast.makeText(activity, result.getDebugMessage(), Toast.LENGTH_LONG).show();

                    AnalyticsLogger.logErrorEvent("error_onPurchasesUpdated_getDebugMessage", result.getDebugMessage());
                }
            }
        } catch (Exception e) {


            // Exceptions from the toast or the logger end up here; handlePurchase catches its own.
            AnalyticsLogger.logErrorEvent("error_onPurchasesUpdated", e.getMessage());
            Utility.handleException(e);

        }
    }

    /**
     * Writes the stored unlock flags for one purchase and tells the listener. SKUs are tested in
     * the order ultimate, pro-to-ultimate, pro, remove-ads, and only the first match is handled,
     * so a purchase carrying several SKUs gets a single entitlement.
     */
    private void grantEntitlements(final Purchase purchase) {
        try {
            // An order id found in OrderIds returns before any flag is written or callback made,
            // so such an order unlocks nothing, even with a valid signature and a successful
            // acknowledgement.
            if (isKnownOrder(purchase.getOrderId())) {
                return;
            }

            // With no listener nothing is granted, not even the stored flags, because every write
            // happens inside this block.
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            ArrayList<String> skus = purchase.getSkus();

                            // Each branch passes the same key argument to its Utility setters and
                            // writes false to the ads flag before notifying the listener. The
                            // branch order decides which entitlement wins when more than one SKU
                            // test matches.
                            if (Utility.containsIgnoreCase(skus, "com.norvezo.tasknotes.upgrade.ultimate")) {

                                if (listener != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // The ultimate path writes through setUnlockedFlag,
                                                // the pro path through setUnlockedByKey and the
                                                // pro-to-ultimate path through
                                                // setAlternateUnlockedByKey. The no-purchases path
                                                // in queryPurchases resets all three to false.
                                                Utility.setUnlockedFlag(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                Utility.setAdsUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                listener.onUltimateUnlocked(true);
                                            } catch (Exception e) {
                                                AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement_UPGRADE_ULTIMATE", e.getMessage());
                                                Utility.handleException(e);

                                            }
                                        }
                                    });
                                }

                            } else if (Utility.containsIgnoreCase(skus, "com.norvezo.tasknotes.upgrade.pro.to.ultimate")) {

                                if (listener != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {


                                                // Only the alternate flag is set here; a pro flag
                                                // written by an earlier pro purchase is left as it
                                                // is.
                                                Utility.setAlternateUnlockedByKey(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                Utility.setAdsUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                listener.onUltimateFromPro(true);
                                            } catch (Exception e) {
                                                AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement_UPGRADE_PRO", e.getMessage());
                                                Utility.handleException(e);

                                            }
                                        }
                                    });
                                }


                            } else if (Utility.containsIgnoreCase(skus, "com.norvezo.tasknotes.upgrade.pro")) {

                                if (listener != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                Utility.setUnlockedByKey(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                Utility.setAdsUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                listener.onProUnlocked(true);


                                            } catch (Exception e) {
                                                AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement_UPGRADE_PRO", e.getMessage());
                                                Utility.handleException(e);

                                            }
                                        }
                                    });
                                }
                            } else if (Utility.containsIgnoreCase(skus, "com.norvezo.tasknotes.remove.ads")) {


                                if (listener != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {


                                                // Remove-ads writes only the ads flag, to false as
                                                // in the other branches, and leaves all three unlock
                                                // flags untouched.
                                                Utility.setAdsUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");


                                                listener.onAdsRemoved(true);

                                            } catch (Exception e) {
                                                AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement_REMOVE_ADS", e.getMessage());
                                                Utility.handleException(e);

                                            }
                                        }
                                    });
                                }
                            }


                        } catch (Exception ex) {

                            // This catch covers getSkus and the SKU tests; exceptions inside the
                            // posted runnables are caught by their own blocks.
                            AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement", ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e2) {
            AnalyticsLogger.logErrorEvent("error_DisburseNonConsumableEntitlement2", e2.getMessage());
        }
    }


    /**
     * Grants only purchases in state 1 (the library's PURCHASED state) whose original JSON
     * verifies against the embedded public key with the purchase's signature; purchases in any
     * other state, or whose signature fails, are dropped. An already acknowledged purchase is
     * granted at once. Otherwise it is acknowledged first and granted only when the
     * acknowledgement returns code 0. Owned purchases pass through here again after every
     * successful startConnection, so the flags are rewritten from them each time.
     */
    private void handlePurchase(final Purchase purchase) {
        try {

            if (purchase.getPurchaseState() == 1) {
                // A false result drops the purchase without any toast or log entry.
                if (SignatureVerifier.verifySignatureWithKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0JLdh9HwsMh2JvscL8xCZMDSW4upyejQoTcAoAILqC4qamdlQcOpvwl0whmpctfm34r4GXupY8dXmk50uNLUiOfH1+x2mYyWXupTdy1swL42spiQ1eTWVZXE6ZkduSSWHK4A1U5kEuPTdMQe2D1SGOghHIyHV36hI1JaSiHzq+I5Ffq3NZIcSilMND450+jLJbSuxAPN5paH3lFbQJttGAeOdToUrHWplA7hn7/bZdESpOOhIlQsY90fDi9wT0JVdSghi0ofqAOodIUJS3TjIg+zlt7dWBLyYYPxg4H+1kGl6zol3LHNne7PYtXdnfC1yrvOa4nCwO2kCZnTi1tRAwIDAQAB", purchase.getOriginalJson(), purchase.getSignature())) {
                    // This local name hides the listener field only inside this method;
                    // grantEntitlements still reads the field.
                    AcknowledgePurchaseResponseListener listener =
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    try {
                                        int responseCode = billingResult.getResponseCode();

                                        // A failed acknowledgement only shows and logs the
                                        // library's debug message, and nothing is granted on that
                                        // path.
                                        if (responseCode == 0) {


                                            grantEntitlements(purchase);

                                        } else if (billingResult.getDebugMessage() != null && billingResult.getDebugMessage().length() > 0) {

                                            Toast.makeText(activity, billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                            AnalyticsLogger.logErrorEvent("error_HandlePurchase_onAcknowledgePurchaseResponse_getDebugMessage", billingResult.getDebugMessage());

                                        }
                                    } catch (Exception e) {

                                        AnalyticsLogger.logErrorEvent("error_HandlePurchase_onAcknowledgePurchaseResponse", e.getMessage());
                                    }
                                }
                            };


                    // Purchases that are already acknowledged skip the acknowledge call, so
                    // reprocessing owned purchases does not repeat it.
                    if (purchase.isAcknowledged()) {

                        grantEntitlements(purchase);

                    } else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // Returns before the acknowledgement completes; the grant happens later,
                        // in the callback above.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                }

            } else {
                // Purchases in any other state are left as they are.
                purchase.getPurchaseState();
            }
        } catch (Exception e2) {


            AnalyticsLogger.logErrorEvent("error_HandlePurchase", e2.getMessage());
            Utility.handleException(e2);
        }
    }



    /**
     * Exact lookup in OrderIds; a true result makes grantEntitlements ignore the order.
     */
    public boolean isKnownOrder(String orderId) {
        return OrderIds.containsOrderId(orderId);
    }


    /**
     * Does nothing before startConnection, because the client is still null; failures are logged,
     * not thrown.
     */
    public void endConnection() {
        try {
            if (billingClient != null) {

                billingClient.endConnection();

            }
        } catch (Exception e2) {


            AnalyticsLogger.logErrorEvent("error_EndConnection", e2.getMessage());
            Utility.handleException(e2);
        }
    }

    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * then connects. The price and owned-purchase queries run only when setup reports code 0.
     */
    public void startConnection() {
        try {

            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();


            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Setup failures and later disconnections are not retried here, so prices and
                    // owned purchases stay unreported until startConnection is called again.
                    if (billingResult.getResponseCode() == 0) {
                        // Both queries are asynchronous and start back to back, so price callbacks
                        // and entitlement callbacks can arrive in either order.
                        querySkuDetails();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {

            AnalyticsLogger.logErrorEvent("error_LoadPurchases", e.getMessage());
            Utility.handleException(e);
        }
    }

    private void queryPurchases() {

        try {

            billingClient.isReady();


            try {
                // Holds the single subscription so that it can be disposed of once a successful
                // result has been handled.
                CompositeDisposable disposables = new CompositeDisposable();
                // The query runs on the scheduler from Schedulers, and its result is delivered on
                // the Android main thread.
                RxWrappers.queryInAppPurchases(this.billingClient)
                        .subscribeOn(Schedulers.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<List>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(List purchases) {
                                try {

                                    // A null or empty result is taken to mean nothing is owned.
                                    // All three unlock flags are cleared and the ads flag is set
                                    // to true, the opposite of what the grant branches write, and
                                    // then onNoEntitlements is called.
                                    if (purchases != null && purchases.size() != 0) {
                                        processPurchases(purchases);
                                    } else {

                                        if (listener != null) {

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {


                                                        Utility.setUnlockedFlag(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                        Utility.setAlternateUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                        Utility.setUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");


                                                        Utility.setAdsUnlockedByKey(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");

                                                        listener.onNoEntitlements();
                                                    } catch (Exception e) {


                                                        AnalyticsLogger.logErrorEvent("error_QueryPurchases_onSuccess_purchase_null_or_zero", e.getMessage());
                                                        Utility.handleException(e);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // Disposed of after the result is handled; the runnable posted
                                    // above still runs, because it does not depend on the
                                    // subscription.
                                    disposables.dispose();

                                } catch (Exception e) {


                                    AnalyticsLogger.logErrorEvent("error_QueryPurchases_onSuccess", e.getMessage());
                                    Utility.handleException(e);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Errors are only logged, and the stored flags keep their previous
                                // values, so a failed query neither grants nor revokes anything.
                                AnalyticsLogger.logErrorEvent("error_QueryPurchases_onError", throwable.getMessage());
                            }
                        });

            } catch (Exception e) {


                AnalyticsLogger.logErrorEvent("error_QueryPurchases", e.getMessage());
            }

        } catch (Exception e) {


            AnalyticsLogger.logErrorEvent("error_QueryPurchases_2", e.getMessage());
            Utility.handleException(e);
        }
    }


    /**
     * Requests details for the four in-app SKUs and forwards each returned price string, together
     * with its SkuDetails, to the matching listener callback. Code 12 (the library's network-error
     * code) with a null list reports onPriceUnavailable. Any other non-zero code, or a null list
     * on code 0, reports nothing.
     */
    private void querySkuDetails() {

        try {

            List skuList = new ArrayList<>();
            skuList.add("com.norvezo.tasknotes.upgrade.pro");
            skuList.add("com.norvezo.tasknotes.remove.ads");
            skuList.add("com.norvezo.tasknotes.upgrade.pro.to.ultimate");
            skuList.add("com.norvezo.tasknotes.upgrade.ultimate");


            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();

            // The type "inapp" asks for one-time products, so these SKUs are not looked up as
            // subscriptions.
            params.setSkusList(skuList).setType("inapp");


            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                            try {

                                if (billingResult.getResponseCode() == 12 && skuDetailsList == null) {

                                    if (listener != null) {

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    listener.onPriceUnavailable();

                                                } catch (Exception e) {

                                                    AnalyticsLogger.logErrorEvent("error_QuerySKUs_OnUpgradeToProPrice", e.getMessage());
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (billingResult.getResponseCode() == 0) {

                                        if (skuDetailsList != null) {

                                            // The raw list is cast to SkuDetails items, and one
                                            // callback is posted per entry whose id matches one of
                                            // the four requested SKUs. A SKU missing from the
                                            // response gets no price callback at all.
                                            for (final SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {


                                                String sku = skuDetails.getSku();

                                                if (Utility.equalsIgnoreCaseSafe(sku, "com.norvezo.tasknotes.upgrade.pro")) {

                                                    if (listener != null) {

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    listener.onProPrice(skuDetails, skuDetails.getPrice());

                                                                } catch (Exception e) {

                                                                    AnalyticsLogger.logErrorEvent("error_QuerySKUs_OnUpgradeToProPrice", e.getMessage());
                                                                }
                                                            }
                                                        });
                                                    }

                                                } else if (Utility.equalsIgnoreCaseSafe(sku, "com.norvezo.tasknotes.remove.ads")) {


                                                    if (listener != null) {

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    listener.onRemoveAdsPrice(skuDetails, skuDetails.getPrice());

                                                                } catch (Exception e) {

                                                                    AnalyticsLogger.logErrorEvent("error_QuerySKUs_OnRemoveAdsPrice", e.getMessage());
                                                                }
                                                            }
                                                        });
                                                    }


                                                } else if (Utility.equalsIgnoreCaseSafe(sku, "com.norvezo.tasknotes.upgrade.pro.to.ultimate")) {

                                                    if (listener != null) {

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    listener.onUpgradeToUltimatePrice(skuDetails, skuDetails.getPrice());

                                                                } catch (Exception e) {

                                                                    AnalyticsLogger.logErrorEvent("error_QuerySKUs_OnUpgradeToProToUltimatePrice", e.getMessage());
                                                                }
                                                            }
                                                        });
                                                    }


                                                } else if (Utility.equalsIgnoreCaseSafe(sku, "com.norvezo.tasknotes.upgrade.ultimate")) {

                                                    if (listener != null) {

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    listener.onUltimatePrice(skuDetails, skuDetails.getPrice());

                                                                } catch (Exception e) {

                                                                    AnalyticsLogger.logErrorEvent("error_QuerySKUs_OnUpgradeToUltimatePrice", e.getMessage());
                                                                }
                                                            }
                                                        });
                                                    }


                                                }

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {

                                AnalyticsLogger.logErrorEvent("error_onSkuDetailsResponse", e.getMessage());
                            }
                        }
                    });


        } catch (Exception e) {

            AnalyticsLogger.logErrorEvent("error_QuerySKUs", e.getMessage());
            Utility.handleException(e);
        }
    }

    /**
     * A null list is ignored. handlePurchase catches its own exceptions, so one failing purchase
     * does not stop the others.
     */
    private void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            try {

                for (Purchase p : purchases) {

                    handlePurchase(p);

                }

            } catch (Exception ex) {
                AnalyticsLogger.logErrorEvent("error_ProcessPurchases", ex.getMessage());
                Utility.handleException(ex);
            }
        }
    }

    /**
     * Looks up the pro SKU and launches the billing flow for the first entry returned; the outcome
     * arrives later in onPurchasesUpdated. Only a non-empty list is checked, not the response
     * code, so a failed or empty lookup does nothing visible. Before startConnection the client is
     * null, and the resulting exception is logged.
     */
    public void purchasePro() {

        try {
            List skuList = new ArrayList<>();
            skuList.add("com.norvezo.tasknotes.upgrade.pro");
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();

            params.setSkusList(skuList).setType("inapp");

            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {

                            try {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                                    SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                                    billingClient.launchBillingFlow(activity, flowParams);
                                }
                            } catch (Exception e) {


                                AnalyticsLogger.logErrorEvent("error_ProPurchase_onSkuDetailsResponse", e.getMessage());
                                Utility.handleException(e);
                            }
                        }
                    });
        } catch (Exception e) {


            AnalyticsLogger.logErrorEvent("error_ProPurchase", e.getMessage());
            Utility.handleException(e);
        }
    }

    /**
     * Same flow as purchasePro, for the pro-to-ultimate SKU; its grant sets the alternate flag.
     */
    public void purchaseUltimateUpgrade() {

        try {
            List skuList = new ArrayList<>();
            skuList.add("com.norvezo.tasknotes.upgrade.pro.to.ultimate");
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();

            params.setSkusList(skuList).setType("inapp");

            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {

                            try {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                                    SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();


                                    billingClient.launchBillingFlow(activity, flowParams);
                                }
                            } catch (Exception e) {


                                AnalyticsLogger.logErrorEvent("error_UltimatePurchase_onSkuDetailsResponse", e.getMessage());
                                Utility.handleException(e);
                            }
                        }
                    });
        } catch (Exception e) {


            AnalyticsLogger.logErrorEvent("error_UltimatePurchase", e.getMessage());
            Utility.handleException(e);
        }
    }

    /**
     * Same flow, for the ultimate SKU. Its error event names are the same as those in
     * purchaseUltimateUpgrade, so the logs do not tell the two apart.
     */
    public void purchaseUltimate() {

        try {
            List skuList = new ArrayList<>();
            skuList.add("com.norvezo.tasknotes.upgrade.ultimate");
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();

            params.setSkusList(skuList).setType("inapp");

            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {

                            try {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                                    SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();


                                    billingClient.launchBillingFlow(activity, flowParams);
                                }
                            } catch (Exception e) {


                                AnalyticsLogger.logErrorEvent("error_UltimatePurchase_onSkuDetailsResponse", e.getMessage());
                                Utility.handleException(e);
                            }
                        }
                    });
        } catch (Exception e) {


            AnalyticsLogger.logErrorEvent("error_UltimatePurchase", e.getMessage());
            Utility.handleException(e);
        }
    }
}
