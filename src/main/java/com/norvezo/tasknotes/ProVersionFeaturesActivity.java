/*
 * Shows the premium upgrade screen: a feature list, the Pro price and a purchase button. onCreate
 * applies the theme, inflates the layout and runs initViews, then initBilling, whose purchase
 * callbacks write to the banner and price views that initViews looked up, so that order must stay.
 * An optional "pro_upgrade_type" intent extra selects which feature row to highlight. onDestroy
 * closes the billing connection and destroys the banner ad created in initViews.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import app.billing.BillingManager;
import app.billing.PurchaseListener;

public class ProVersionFeaturesActivity extends LocalizationAppCompatActivity {

    BillingManager billingManager;
    /**
     * Stays direct_purchase unless the launching intent carries a "pro_upgrade_type" extra, which
     * replaces it in initViews.
     */
    Utility.pro_upgrade_type upgradeType = Utility.pro_upgrade_type.direct_purchase;
    private MaxAdView adView;

    LinearLayout premiumBanner;
    NestedScrollView scrollView;
    LinearLayout contentLayout;
    TextView priceText;
    MaterialButton purchaseButton;
    TextView linkText;
    TextView versionText;
    TextView premiumLinkText;

    LinearLayout adRemovalFeature;
    LinearLayout fontFeature;
    LinearLayout customizeWidgetsFeature;
    LinearLayout gpsNavigationFeature;
    LinearLayout themesFeature;
    LinearLayout attachmentsFeature;
    LinearLayout folderColorFeature;
    LinearLayout editorBackgroundFeature;
    LinearLayout visualizersFeature;
    LinearLayout pushpinsFeature;
    LinearLayout speechSpeedFeature;
    TextView featureTitleOne;
    TextView featureTitleTwo;
    TextView featureTitleThree;
    TextView featureTitleFour;
    LinearLayout driveBackupFeature;
    TextView featureTitleFive;
    TextView featureLabelOne;
    TextView featureTitleSix;
    TextView featureLabelTwo;
    TextView featureLabelThree;
    TextView featureLabelFour;
    TextView featureLabelFive;
    TextView featureLabelSix;

    /**
     * The listener turns billing results into UI changes: entitlement callbacks toggle
     * premiumBanner and the Pro price callback fills priceText.
     */
    private void initBilling(){
        billingManager = new BillingManager(this, new PurchaseListener() {
            @Override
            public void onProUnlocked(boolean purchased) {
                // An owned Pro entitlement hides the upsell banner, and an unowned one shows it
                // again.
                if(purchased)
                    premiumBanner.setVisibility(View.GONE);
                else
                    premiumBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProPrice(SkuDetails skuDetails, String price) {
                try {
                    // A null, empty or whitespace-only price clears the field instead of showing
                    // blanks; for example "  " trims to length 0 and becomes "".
                    if (price != null && price.trim().length() > 0)
                        priceText.setText(price);
                    else
                        priceText.setText("");
                } catch (Resources.NotFoundException ignored) {
                }
            }

            // Only the Pro price is shown on this screen, so the other price and ads-removed
            // callbacks do nothing.
            @Override
            public void onUltimatePrice(SkuDetails skuDetails, String price) {
            }

            @Override
            public void onPriceUnavailable() {
            }

            @Override
            public void onUpgradeToUltimatePrice(SkuDetails skuDetails, String price) {
            }

            @Override
            public void onRemoveAdsPrice(SkuDetails skuDetails, String price) {
            }

            // Every paid tier hides the banner; nothing owned shows it again.
            @Override
            public void onUltimateUnlocked(boolean purchased) {
                onProUnlocked(purchased);
            }

            @Override
            public void onUltimateFromPro(boolean purchased) {
                onProUnlocked(purchased);
            }

            @Override
            public void onNoEntitlements() {
                // With nothing owned, this reuses the Pro path with false so the banner becomes
                // visible.
                onProUnlocked(false);
            }

            @Override
            public void onAdsRemoved(boolean adsRemoved) {
            }
        });
        // The connection starts only after the listener is attached, so every billing result
        // reaches the callbacks above.
        billingManager.startConnection();
    }

    private void initViews() {
        // The returned ad view is kept so onDestroy can destroy it.
        adView = AdBannerHelper.initBannerAd(this);

        premiumBanner = findViewById(R.id.premium_banner_layout);
        scrollView = findViewById(R.id.scroll_view);
        contentLayout = findViewById(R.id.content_layout);
        priceText = findViewById(R.id.price);
        purchaseButton = findViewById(R.id.btn_purchase);
        versionText = findViewById(R.id.version);
        linkText = findViewById(R.id.tv_link);
        premiumLinkText = findViewById(R.id.tv_premium_link);

        try {
            // A failure to read the version name is ignored and leaves the layout's default text.
            versionText.setText(Utility.getVersionName(this));
        } catch (Exception ignored) {
        }

        try {
            // OR-ing the flag adds an underline while keeping the paint flags already set.
            linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } catch (Exception ignored) {
        }

        // One listener is shared by both link texts so they open the same premium page in a viewer
        // app; a failure such as no app to handle the view intent is ignored.
        View.OnClickListener linkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.vendor.example/premium.html"));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        };
        premiumLinkText.setOnClickListener(linkClickListener);
        linkText.setOnClickListener(linkClickListener);

        adRemovalFeature = findViewById(R.id.feature_ad_removal);
        fontFeature = findViewById(R.id.feature_font);
        customizeWidgetsFeature = findViewById(R.id.feature_customize_widgets);
        gpsNavigationFeature = findViewById(R.id.feature_gps_navigation);
        themesFeature = findViewById(R.id.feature_themes);
        attachmentsFeature = findViewById(R.id.feature_attachments);
        folderColorFeature = findViewById(R.id.feature_folder_color);
        editorBackgroundFeature = findViewById(R.id.feature_editor_background);
        visualizersFeature = findViewById(R.id.feature_visualizers);
        pushpinsFeature = findViewById(R.id.feature_pushpins);
        speechSpeedFeature = findViewById(R.id.feature_speech_speed);
        featureTitleOne = findViewById(R.id.feature_title_one);
        featureTitleTwo = findViewById(R.id.feature_title_two);
        featureTitleThree = findViewById(R.id.feature_title_three);
        featureTitleFour = findViewById(R.id.feature_title_four);
        driveBackupFeature = findViewById(R.id.feature_drive_backup);
        featureTitleFive = findViewById(R.id.feature_title_five);
        featureLabelOne = findViewById(R.id.feature_label_one);
        featureTitleSix = findViewById(R.id.feature_title_six);
        featureLabelTwo = findViewById(R.id.feature_label_two);
        featureLabelThree = findViewById(R.id.feature_label_three);
        featureLabelFour = findViewById(R.id.feature_label_four);
        featureLabelFive = findViewById(R.id.feature_label_five);
        featureLabelSix = findViewById(R.id.feature_label_six);

        Intent intent = getIntent();
        // The ad-removal row is listed only while ads are being shown, since hiding ads is no
        // benefit otherwise.
        if(!Utility.showAds())
            adRemovalFeature.setVisibility(View.GONE);
        else
            adRemovalFeature.setVisibility(View.VISIBLE);
        // The extra is read only when present, and is cast back to the enum it was serialized as.
        if(intent != null && intent.hasExtra("pro_upgrade_type")) {
            upgradeType = (Utility.pro_upgrade_type) intent.getSerializableExtra("pro_upgrade_type");
            prepareUpgradeType();
            // Each named upgrade type maps to its own feature row; direct_purchase and any value
            // not listed match no case and highlight nothing.
            switch (upgradeType) {
                case google_drive_backup:
                    highlightFeature(driveBackupFeature);
                    break;
                case attachments:
                    highlightFeature(attachmentsFeature);
                    break;
                case gps_navigation:
                    highlightFeature(gpsNavigationFeature);
                    break;
                case themes:
                    highlightFeature(themesFeature);
                    break;
                case change_folder_color:
                    highlightFeature(folderColorFeature);
                    break;
                case customize_widgets:
                    highlightFeature(customizeWidgetsFeature);
                    break;
                case unlock_pushpins:
                    highlightFeature(pushpinsFeature);
                    break;
                case use_image_as_editor_background:
                    highlightFeature(editorBackgroundFeature);
                    break;
                case font:
                    highlightFeature(fontFeature);
                    break;
                case modify_speech_speed:
                    highlightFeature(speechSpeedFeature);
                    break;
                case adjust_visualizers:
                    highlightFeature(visualizersFeature);
                    break;
                case ad_removal:
                    highlightFeature(adRemovalFeature);
                    break;
            }
        }

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // billingManager is read at click time; by then initBilling has assigned it, since
                // it runs right after initViews in onCreate.
                billingManager.purchasePro();
                AnalyticsLogger.logEvent("purchase_clicked");
            }
        });
    }

    private void prepareUpgradeType() {

    }

    private void highlightFeature(View featureView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout flags let content draw behind the status bar while keeping insets stable;
            // errors here are ignored so the screen still opens.
            ThemeHelper.applyTheme(ProVersionFeaturesActivity.this, true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Exception e) {
        }

        // The theme is applied both before and after inflation, and the status bar is then tinted
        // with the screen's accent color.
        setContentView(R.layout.activity_pro_version_features);

        try {
            ThemeHelper.applyTheme(ProVersionFeaturesActivity.this, true);
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.green_alt));
        } catch (Exception e) {
        }

        // Exceptions from view setup are swallowed so billing still starts below.
        try{
            initViews();
        } catch(Exception e) {

        }

        // Runs after initViews because the billing callbacks write to views that initViews looks
        // up.
        initBilling();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped so a failure closing billing does not skip the ad cleanup below.
            billingManager.endConnection();
        } catch (Exception e) {
        }
        try {
            // adView may be null if initViews failed before creating it.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Logged on every resume, so returning to this screen counts as another view, not only its
        // first creation.
        AnalyticsLogger.logScreenView("Premium Upgrade", "ProVersionFeatures");
    }
}
