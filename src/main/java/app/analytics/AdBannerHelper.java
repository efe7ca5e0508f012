/*
 * Finds the banner view with id adView in an activity, an inflated view or a dialog, and either
 * shows it (loading an ad and starting auto-refresh) or hides it with auto-refresh stopped, as
 * Utility.showAds() decides. Each entry point first hides the banner if the ad status is already
 * known to forbid ads, then initializes Audience Network, then branches on the
 * Utility.appLovinInitialized flag. When the flag is set the banner is configured directly;
 * otherwise the AppLovin SDK is initialized and the same step runs in its completion callback,
 * which sets the flag so later calls take the direct path. Exceptions are caught and, apart from
 * those of destroy, passed to Utility.handleException.
 */
package app.analytics;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.facebook.ads.AudienceNetworkAds;

/**
 * Abstract with only static members, so it acts as a holder and is not instantiated directly.
 */
public abstract class AdBannerHelper {

    /**
     * Key handed to the initialization builder by all three entry points.
     */
    private static String sdkKey() {
        return "YOUR_APPLOVIN_SDK_KEY";
    }

    /**
     * Acts only when Utility.adStatusKnown is true and showAds() returns false, so while the
     * status is unknown the banner keeps its layout visibility until the later branch decides; a
     * null banner is skipped.
     */
    private static void hideAdIfDisallowed(MaxAdView banner) {
        try {
            if (Utility.adStatusKnown && !Utility.showAds() && banner != null) {
                banner.setVisibility(View.GONE);
                banner.stopAutoRefresh();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Returns the banner as soon as setup has started, before any SDK callback may have changed
     * its visibility. If the activity has no adView, the direct path fails on the first banner
     * call and the outer catch returns null; the other path returns null straight away and the
     * callback's catch absorbs its own failure.
     */
    public static MaxAdView initBannerAd(final AppCompatActivity activity) {
        try {
            // A view with this id that isn't a MaxAdView throws ClassCastException here, which the
            // outer catch turns into a null return.
            MaxAdView banner = ((MaxAdView) activity.findViewById(R.id.adView));
            try {
                hideAdIfDisallowed(banner);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            try {
                // Runs on every call, before either branch; a failure here is reported but does
                // not stop banner setup.
                AudienceNetworkAds.initialize(activity);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            // Set only inside the completion callbacks, so every call made before the first
            // callback runs takes the else branch and starts initialization again.
            if (Utility.appLovinInitialized) {
                Utility.prepareContext(activity);
                if (Utility.showAds()) {
                    banner.loadAd();
                    banner.setVisibility(View.VISIBLE);
                    banner.startAutoRefresh();
                } else {
                    banner.setVisibility(View.GONE);
                    banner.stopAutoRefresh();
                }
            } else {
                Utility.prepareContext(activity);
                AppLovinSdkInitializationConfiguration init = AppLovinSdkInitializationConfiguration.builder(sdkKey(), activity).setMediationProvider(AppLovinMediationProvider.MAX).build();
                // The flag is set in its own try first, so later calls skip initialization even if
                // the banner step below fails. The lambda holds banner and activity until the SDK
                // calls back.
                AppLovinSdk.getInstance(activity).initialize(init, (AppLovinSdk.SdkInitializationListener) sdkConfiguration -> {
                    try {
                        Utility.appLovinInitialized = true;
                        Utility.prepareContext(activity);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    try {
                        if (Utility.showAds()) {
                            banner.loadAd();
                            banner.setVisibility(View.VISIBLE);
                            banner.startAutoRefresh();
                        } else {
                            banner.setVisibility(View.GONE);
                            banner.stopAutoRefresh();
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                });
            }
            return banner;
        } catch (Exception e) {
            Utility.handleException(e);
            return null;
        }
    }

    /**
     * Same flow as initBannerAd, but the banner is searched for inside v, while activity still
     * supplies the context for the SDKs; a null v fails at the lookup and the method returns null.
     */
    public static MaxAdView initBannerAdInView(final AppCompatActivity activity, View v) {
        try {
            // The generic findViewById infers MaxAdView from the assignment, so a view of another
            // type fails with ClassCastException at runtime and yields null.
            MaxAdView banner = (v.findViewById(R.id.adView));
            try {
                hideAdIfDisallowed(banner);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            try {
                AudienceNetworkAds.initialize(activity);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            if (Utility.appLovinInitialized) {
                Utility.prepareContext(activity);
                if (Utility.showAds()) {
                    banner.loadAd();
                    banner.setVisibility(View.VISIBLE);
                    banner.startAutoRefresh();
                } else {
                    banner.setVisibility(View.GONE);
                    banner.stopAutoRefresh();
                }
            } else {
                Utility.prepareContext(activity);
                final AppLovinSdkInitializationConfiguration init = AppLovinSdkInitializationConfiguration.builder(sdkKey(), activity).setMediationProvider(AppLovinMediationProvider.MAX).build();
                // Same callback as in initBannerAd: flag first, then show or hide the banner.
                AppLovinSdk.getInstance(activity).initialize(init, (AppLovinSdk.SdkInitializationListener) sdkConfiguration -> {
                    try {
                        Utility.appLovinInitialized = true;
                        Utility.prepareContext(activity);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    try {
                        if (Utility.showAds()) {
                            banner.loadAd();
                            banner.setVisibility(View.VISIBLE);
                            banner.startAutoRefresh();
                        } else {
                            banner.setVisibility(View.GONE);
                            banner.stopAutoRefresh();
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                });
            }
            return banner;
        } catch (Exception e) {
            Utility.handleException(e);
            return null;
        }
    }

    /**
     * Unlike the other two entry points this returns nothing, and it destroys the banner once the
     * view leaves its window.
     */
    public static void initDialogAd(Dialog dialog, final Context context) {
        try {
            final MaxAdView adView = (MaxAdView) dialog.findViewById(R.id.adView);
            try {
                hideAdIfDisallowed(adView);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            try {
                AudienceNetworkAds.initialize(context);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            if (Utility.appLovinInitialized) {
                Utility.prepareContext(context);
                if (Utility.showAds()) {
                    adView.loadAd();
                    adView.setVisibility(View.VISIBLE);
                    adView.startAutoRefresh();
                } else {
                    adView.setVisibility(View.GONE);
                    adView.stopAutoRefresh();
                }
                // The banner goes when the dialog's window does, so the dialog keeps its own
                // dismiss listener. Errors from destroy are ignored.
                adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        try {
                            adView.destroy();
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                Utility.prepareContext(context);
                AppLovinSdkInitializationConfiguration init = AppLovinSdkInitializationConfiguration.builder(sdkKey(), context).setMediationProvider(AppLovinMediationProvider.MAX).build();

                // Registered before initialization starts, so a dismissal at any point destroys
                // the banner and stops the display step below. The dialog keeps its own dismiss
                // listener.
                final boolean[] dismissed = new boolean[1];
                adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // Set before destroy so the init callback, if it runs later, skips the
                        // destroyed banner; the one-element array lets both anonymous classes
                        // share this flag, since captured locals must be effectively final.
                        dismissed[0] = true;
                        try {
                            adView.destroy();
                        } catch (Exception e) {
                        }
                    }
                });
                AppLovinSdk.getInstance(context).initialize(init, new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(AppLovinSdkConfiguration sdkConfiguration) {
                        try {
                            Utility.appLovinInitialized = true;
                            Utility.prepareContext(context);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                        // After a detach the banner is already destroyed, so loading or refreshing
                        // it is skipped; the flag and prepareContext above still run, so later
                        // calls take the direct path.
                        if (dismissed[0]) return;
                        try {
                            if (Utility.showAds()) {
                                adView.loadAd();
                                adView.setVisibility(View.VISIBLE);
                                adView.startAutoRefresh();
                            } else {
                                adView.setVisibility(View.GONE);
                                adView.stopAutoRefresh();
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
