/*
 * Shows the upgrade screen that offers the premium and professional tiers, fills in their store
 * prices and starts a purchase for whichever option card is selected. onCreate binds the views,
 * builds the UI helper, applies the purchase state saved from earlier and then connects a
 * BillingManager. That manager reports back through PurchaseListener callbacks, which set prices
 * and call updatePremiumState or updateProfessionalState to lock owned tiers. The restore link
 * replaces the manager with a new one whose callbacks also confirm the result with a toast or a
 * dialog. Both update methods call into uiHelper, so it must exist before any purchase state is
 * applied.
 */
package com.norvezo.tasknotes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.SkuDetails;
import animation.ScrollButtons;
import app.billing.BillingManager;
import app.billing.PurchaseListener;
import app.analytics.AnalyticsLogger;
import app.analytics.LocaleInfo;
import upgrade.ProUpgradeUiHelper;
import com.google.android.material.button.MaterialButton;

public class ProfessionalVersionFeaturesActivity extends LocalizationAppCompatActivity {

	CardView premiumOptionCard;
	CardView professionalOptionCard;
	TextView statusText;
	TextView titleText;
	NestedScrollView scrollView;

	TextView summaryText;
	TextView premiumPriceText;
	TextView professionalPriceText;
	TextView upgradePriceText;
	MaterialButton purchaseButton;
	TextView restorePurchasesText;
	TextView purchaseReadMeText;
	TextView advancedFeaturesText;

	BillingManager billingManager;
	private ProUpgradeUiHelper uiHelper;

	/**
	 * Set only by the presence of the "IsProfessionalSelected" extra; the extra's value is never
	 * read.
	 */
	boolean isProfessionalSelected = false;
	/**
	 * Stays direct_purchase unless the launching intent supplies a "pro_upgrade_type" extra, and
	 * in that case the summary text keeps its layout default.
	 */
	Utility.pro_upgrade_type upgradeType = Utility.pro_upgrade_type.direct_purchase;

	/**
	 * Finishes explicitly and then swaps in the close animation, so leaving plays the
	 * left-to-right slide instead of the default transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

		overridePendingTransition(R.anim.close_from_left_to_right, R.anim.close_from_left_to_right2);
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The theme is applied both before and after setContentView; the first call also asks
			// for a layout that draws under the system bars.
			ThemeHelper.applyTheme(this, true);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} catch (Exception e) {
			Utility.handleException(e);
		}

		setContentView(R.layout.activity_professional_version_features);

		try {
			ThemeHelper.applyTheme(this, true);
			getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.light_status_bar));
		} catch (Exception e) {
			Utility.handleException(e);
		}

		try {
			initViews();
		} catch (Exception e) {
			Utility.handleException(e);
		}

		try {
			applyPurchaseState();
		} catch (Exception e) {
			Utility.handleException(e);
		}

		initBilling();

	}

	private void initViews() {
		premiumOptionCard = findViewById(R.id.premium_option_card);
		professionalOptionCard = findViewById(R.id.professional_option_card);
		statusText = findViewById(R.id.professional_title);
		titleText = findViewById(R.id.professional_version_title);
		scrollView = findViewById(R.id.professional_upgrade_scroll_view);
		ImageView upArrow = findViewById(R.id.professional_upgrade_page_up_arrow);
		ImageView downArrow = findViewById(R.id.professional_upgrade_page_down_arrow);
		// Links the up and down arrow images to the scroll view; the instance is not stored.
		new ScrollButtons(this, scrollView, upArrow, downArrow);

		summaryText = findViewById(R.id.summary_text);
		premiumPriceText = findViewById(R.id.premium_price_text);
		professionalPriceText = findViewById(R.id.professional_price_text);
		upgradePriceText = findViewById(R.id.upgrade_price_text);
		purchaseButton = findViewById(R.id.purchase_button);
		restorePurchasesText = findViewById(R.id.restore_purchases_text);

		try {
			// Underlines the restore link so it reads as clickable; a failure only loses the
			// underline.
			restorePurchasesText.setPaintFlags(restorePurchasesText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} catch (Exception e) {

		}

		restorePurchasesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRestoreClicked();
			}
		});

		purchaseReadMeText = findViewById(R.id.purchase_read_me_text);

		try {
			purchaseReadMeText.setPaintFlags(purchaseReadMeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} catch (Exception e) {

		}

		purchaseReadMeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The locale query is inserted before the fragment, so the page opens at the
					// purchase notes in the user's language. If no app can handle the view intent,
					// the exception is swallowed.
					String url = String.format("https://www.notes-vendor.example/premium/index.html%s#purchase-read-me", LocaleInfo.getLocaleQuery());
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				catch (Exception e) {

				}
			}
		});

		advancedFeaturesText = findViewById(R.id.advanced_features_text);

		try {
			advancedFeaturesText.setPaintFlags(advancedFeaturesText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} catch (Exception e) {

		}

		View.OnClickListener openAdvancedFeaturesInBrowser = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = String.format("https://www.notes-vendor.example/premium/index.html%s#advanced-features", LocaleInfo.getLocaleQuery());
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				catch (Exception e) {

				}
			}
		};

		advancedFeaturesText.setOnClickListener(openAdvancedFeaturesInBrowser);

		Intent intent = getIntent();

		Utility.showAds();

		// Both extra checks guard against a null intent.
		if (intent != null && intent.hasExtra("IsProfessionalSelected"))
			isProfessionalSelected = true;

		// Check upgrade type
		if (intent != null && intent.hasExtra("pro_upgrade_type")) {
			// The cast expects the sender to have put a Utility.pro_upgrade_type as a serializable
			// extra.
			upgradeType = (Utility.pro_upgrade_type) intent.getSerializableExtra("pro_upgrade_type");
			applyUpgradeType();

			switch (upgradeType) {
				case ad_removal:
					break;

				case direct_purchase:
					break;

				case font:
					break;

				case google_drive_backup:
					break;

				case customize_widgets:
					break;

				case gps_navigation:
					break;

				case themes:
					break;

				case attachments:
					break;

				case change_folder_color:
					break;

				case adjust_visualizers:
					break;

				case use_image_as_editor_background:
					break;

				case unlock_pushpins:
					break;

				case modify_speech_speed:
					break;
			}
		}

		// Premium is tried first. If neither card is selected, the click does nothing.
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {

				if (premiumOptionCard.isSelected()) {
					billingManager.purchasePro();
					
					AnalyticsLogger.logEvent("premium_purchase_clicked");
				}
				else if (professionalOptionCard.isSelected()) {
					// A visible upgrade price means onProUnlocked found premium already owned, so
					// the cheaper upgrade item is bought instead of the full professional item.
					if (upgradePriceText.getVisibility() == View.VISIBLE) {
						billingManager.purchaseUltimateUpgrade();
						
						AnalyticsLogger.logEvent("premium_to_professional_purchase_clicked");
					}
					else {
						billingManager.purchaseUltimate();
						AnalyticsLogger.logEvent("professional_purchase_clicked");
					}
				}
			}
		});

		// Built at the end of initViews, before applyPurchaseState runs, because the update
		// methods call markPremiumOwned and markProfessionalOwned on it.
		initUiHelper(isProfessionalSelected);

	}

	private void applyUpgradeType() {
		// Names the feature that led here, e.g. "google drive backup: This is a Pro feature."; a
		// direct purchase names none.
		if (upgradeType != Utility.pro_upgrade_type.direct_purchase) {
			summaryText.setText(String.format("%s: %s", upgradeType.name().replace('_', ' '), getString(R.string.pro_feature)));
		}
	}

	@SuppressLint("SetTextI18n")
	private void onRestoreClicked() {
		// Click to restore purchase

		try {
			restorePurchases();

		} catch (Exception e) {
			Utility.handleException(e);
		}

	}

	@SuppressLint("SetTextI18n")
	private void updatePremiumState(boolean unlock) {
		if(unlock) {
			premiumOptionCard.setEnabled(true);
			statusText.setText(getString(R.string.unlocked_title));
			premiumPriceText.setVisibility(View.VISIBLE);
		}
		else {
			premiumOptionCard.setEnabled(false);
			statusText.setText(getString(R.string.locked_title));
			premiumPriceText.setVisibility(View.INVISIBLE);
			uiHelper.markPremiumOwned();
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateProfessionalState(boolean unlock) {
		if (unlock) {
			titleText.setText(getString(R.string.professional_title_unlocked));
		}
		else {
			titleText.setText(getString(R.string.locked_title));
			purchaseButton.setVisibility(View.GONE);
			professionalOptionCard.setEnabled(false);
			uiHelper.markProfessionalOwned();
			summaryText.setVisibility(View.GONE);
			premiumPriceText.setVisibility(View.GONE);
			professionalPriceText.setVisibility(View.GONE);
			upgradePriceText.setVisibility(View.GONE);
		}
	}

	private void restorePurchases() {
		// The toast gives feedback at once, because the restore result arrives later through the
		// listener.
		Toast.makeText(this, getString(R.string.checking_purchases), Toast.LENGTH_SHORT).show();

		// Replaces the manager made by initBilling, so purchase clicks and onDestroy use this one.
		// Its callbacks match initBilling's but add toasts on restore and a dialog when nothing is
		// owned.
		billingManager = new BillingManager(this, new PurchaseListener() {
			@Override
			public void onProUnlocked(boolean purchased) {
				if (purchased) {
					// handle unlocking direct purchase
					updatePremiumState(false);
					Utility.forceRefresh = true;
					Toast.makeText(ProfessionalVersionFeaturesActivity.this, getString(R.string.purchase_restored_message), Toast.LENGTH_SHORT).show();

					// Offers the upgrade only while professional is not yet owned; the full
					// professional price is struck through next to it.
					if (!Utility.isUltimateUnlocked()) {
						upgradePriceText.setVisibility(View.VISIBLE);
						Utility.setStrikethrough(ProfessionalVersionFeaturesActivity.this, professionalPriceText, true);
					}
				}
				else {
					updatePremiumState(true);
				}
			}

			@Override
			public void onUltimatePrice(SkuDetails skuDetails, String displayPrice) {
				try {
					// A null or blank price clears the text instead of showing the old value.
					if (displayPrice != null && displayPrice.trim().length() > 0) {

						professionalPriceText.setText(displayPrice);
					}
					else {
						professionalPriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onProPrice(SkuDetails skuDetails, String displayPrice) {
				try {
					if (displayPrice != null && displayPrice.trim().length() > 0) {
						premiumPriceText.setText(displayPrice);
					}
					else {
						premiumPriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onUpgradeToUltimatePrice(SkuDetails skuDetails, String displayPrice) {
				try {
					if (displayPrice != null && displayPrice.trim().length() > 0) {
						upgradePriceText.setText(displayPrice);

						// The summary becomes three resource strings followed by the upgrade
						// price, separated by single spaces.
						summaryText.setText(String.format("%s %s %s %s", getString(R.string.upgrade_to_professional), getString(R.string.readme_of), getString(R.string.professional_result_for_savon), displayPrice));
					}
					else {
						upgradePriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onRemoveAdsPrice(SkuDetails skuDetails, String displayPrice) {

			}

			@Override
			public void onNoEntitlements() {
				// Asks other screens to refresh even when nothing was found.
				Utility.forceRefresh = true;
				Utility.showAlertDialog(ProfessionalVersionFeaturesActivity.this, getString(R.string.billing_no_entitlements_message), getString(R.string.ok));
			}

			@Override
			public void onAdsRemoved(boolean removed) {
				if (removed) {
					Utility.forceRefresh = true;
				}
			}

			@Override
			public void onUltimateFromPro(boolean purchased) {
				if (purchased) {
					// handle Pro Ultimate-upgrade direct purchase
					updateProfessionalState(false);
					Utility.forceRefresh = true;
					Toast.makeText(ProfessionalVersionFeaturesActivity.this, getString(R.string.purchase_restored_message), Toast.LENGTH_SHORT).show();
				}
				else {
					updateProfessionalState(true);
				}
			}

			@Override
			public void onUltimateUnlocked(boolean purchased) {
				if (purchased) {
					// handle unlocking Ultimate direct purchase
					updateProfessionalState(false);
					Utility.forceRefresh = true;
					Toast.makeText(ProfessionalVersionFeaturesActivity.this, getString(R.string.purchase_restored_message), Toast.LENGTH_SHORT).show();
				}
				else {
					updateProfessionalState(true);
				}
			}

			@Override
			public void onPriceUnavailable() {
				// show an error
				Toast.makeText(ProfessionalVersionFeaturesActivity.this, getString(R.string.price_unavailable), Toast.LENGTH_SHORT).show();
			}
		});
		billingManager.startConnection();
	}

	private void initBilling() {
		// The listener applies each tier answer from the store. A true flag locks that tier as
		// owned, and a false flag reopens its offer.
		billingManager = new BillingManager(this, new PurchaseListener() {
			@Override
			public void onProUnlocked(boolean purchased) {
				if (purchased) {
					updatePremiumState(false);
					// Mark purchases
					Utility.forceRefresh = true;

					// Same rule as on restore: offer the upgrade price only if professional is
					// still locked.
					if (!Utility.isUltimateUnlocked()) {
						upgradePriceText.setVisibility(View.VISIBLE);
						Utility.setStrikethrough(ProfessionalVersionFeaturesActivity.this, professionalPriceText, true);
					}
				}
				else {
					updatePremiumState(true);
				}
			}

			@Override
			public void onUltimatePrice(SkuDetails skuDetails, String displayPrice) {
				try {
					if (displayPrice != null && displayPrice.trim().length() > 0) {
						professionalPriceText.setText(displayPrice);
					}
					else {
						professionalPriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onProPrice(SkuDetails skuDetails, String displayPrice) {
				try {
					if (displayPrice != null && displayPrice.trim().length() > 0) {
						premiumPriceText.setText(displayPrice);
					}
					else {
						premiumPriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onUpgradeToUltimatePrice(SkuDetails skuDetails, String displayPrice) {
				try {
					if (displayPrice != null && displayPrice.trim().length() > 0) {
						upgradePriceText.setText(displayPrice);
						summaryText.setText(String.format("%s %s %s %s", getString(R.string.upgrade_to_professional), getString(R.string.readme_of), getString(R.string.professional_result_for_savon), displayPrice));
					}
					else {
						upgradePriceText.setText("");
					}

				} catch (Resources.NotFoundException e) {
					Utility.handleException(e);
				}
			}

			@Override
			public void onRemoveAdsPrice(SkuDetails skuDetails, String displayPrice) {

			}

			@Override
			public void onUltimateFromPro(boolean purchased) {
				if (purchased) {
					// handle Pro Ultimate-upgrade direct purchase
					updateProfessionalState(false);
					Utility.forceRefresh = true;
				}
				else {
					updateProfessionalState(true);
				}
			}

			@Override
			public void onUltimateUnlocked(boolean purchased) {
				if (purchased) {
					// handle unlocking Ultimate direct purchase
					updateProfessionalState(false);
					Utility.forceRefresh = true;
				}
				else {
					updateProfessionalState(true);
				}
			}

			@Override
			public void onNoEntitlements() {
				Utility.forceRefresh = true;
			}

			@Override
			public void onPriceUnavailable() {
				// show an error
				Toast.makeText(ProfessionalVersionFeaturesActivity.this, getString(R.string.price_unavailable), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAdsRemoved(boolean removed) {
				if (removed) {
					Utility.forceRefresh = true;
				}
			}
		});

		// Prices and ownership arrive only after this connection completes, and until then the
		// screen shows what applyPurchaseState set.
		billingManager.startConnection();
	}

	private void initUiHelper(boolean isProfessionalSelected) {
		uiHelper = new ProUpgradeUiHelper(this, isProfessionalSelected);
	}

	/**
	 * Uses the ownership flags stored earlier, so owned tiers are locked before billing answers.
	 * Owning professional also locks premium.
	 */
	private void applyPurchaseState() {
		if (Utility.isProUser()) {
			updatePremiumState(false);
		}

		if (Utility.isUltimateUnlocked()) {
			updatePremiumState(false);
			updateProfessionalState(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from ending the connection is ignored so that the destroy can finish.
			billingManager.endConnection();
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Logged on each resume, so it also counts returns from the browser or the purchase flow.
		AnalyticsLogger.logScreenView("Professional Upgrade", "ProfessionalVersionFeaturesActivity");
	}

}
