/*
 * Callbacks through which BillingManager reports granted entitlements, the no-purchases case and
 * product prices, always invoked on the activity's UI thread.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

public interface PurchaseListener {

    public void onProUnlocked(boolean unlocked);

    public void onUltimateUnlocked(boolean unlocked);

    public void onUltimateFromPro(boolean unlocked);

    public void onAdsRemoved(boolean adsRemoved);

    public void onPriceUnavailable();

    public void onNoEntitlements();

    public void onProPrice(SkuDetails skuDetails, String strPrice);

    public void onUltimatePrice(SkuDetails skuDetails, String strPrice);

    public void onUpgradeToUltimatePrice(SkuDetails skuDetails, String strPrice);

    public void onRemoveAdsPrice(SkuDetails skuDetails, String strPrice);

}
