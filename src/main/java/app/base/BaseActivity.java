/*
 * Provides a base AppCompatActivity that puts every subclass layout inside a shared frame holding
 * a banner ad container, a side-menu drawer and a launch watermark. Its extras are switched by two
 * bitmasks: activityFeatures, chosen by the subclass in initActivityWithFeatures, and
 * featureFlags, read from preferences at creation, on each onStart and on a config-update
 * broadcast. Start-up runs through initActivityWithFeatures. For launcher intents with the launch
 * animation it staggers registerAppReceivers, the recommendation dialog and the content reveal
 * using uiHandler delays; otherwise it runs them directly and leaves scheduleDelayedChecks to
 * onPostResume. Interstitials pass from showInterstitialNow to loadInterstitialAd and then
 * wrapInterstitialListener, which share interstitialRequestTime, interstitialTimeout and
 * interstitialLoaded with a timeout runnable. Purchases go through a PurchaseHelper whose
 * callbacks hop to the UI thread and call overridable unlock and product hooks.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.examobile.applib.recom.RecomUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import applib.BaseApplication;
import applib.R;
import adconfig.AdFetchTask;
import adconfig.AdSlot;
import billing.PurchaseHelper;
import dialogs.ExitDialog;
import recomdialog.RecomDialog;
import recomdialog.RecomDialogTask;
import common.AnalyticsHelper;
import common.AppConfig;
import common.LocationUtils;
import common.PurchaseConfig;
import recomfetch.RecomFetcher;
import sidemenu.SideMenuAdapter;
import sidemenu.SideMenuConfig;
import sidemenu.SideMenuHeaderViews;
import sidemenu.SideMenuItem;
import support.LocaleHelper;
import support.ProductInfo;
import games.GameHelper;

/**
 * Subclasses must reach initActivity or initActivityWithFeatures from onCreate, as the default
 * onCreate does, before anything else. That call sets contentContainer, uiHandler, appConfig and
 * both feature masks, which the setContentView overrides, the lifecycle methods and the config
 * getters all read.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Interstitial Advertisement
     */
    private InterstitialAd interstitialAd;

    /**
     * BroadcastReceiver for receiving events to handle
     */
    public class ActivityReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each action that registerAppReceivers put in the filter. Two
         * actions finish the activity, the config-update action rereads the stored flag mask so
         * later feature checks see the new value without a restart, and the rest forward to
         * overridable methods.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ALERT_FINISH_ACTIVITY:
                    finish();
                    break;
                case ALERT_BUY_ADBLOCK:
                    handleBuyAdBlock();
                    break;
                case A4U_CLOSING:
                    finish();
                    break;
                case RATE_US_CLICKED:
                    onRateUsClicked();
                    break;
                case A4U_CONFIG_UPDATE:
                    // The same preference read as in onStart and initActivityWithFeatures, with
                    // defaultFeatures as the fallback when nothing is stored.
                    featureFlags = getPrefs().getInt(PREF_FEATURES,defaultFeatures);
                    break;
                case SHARE_SELECTED:
                    onShareSelected();
                    break;
            }
        }
    }


    /**
     * Actions matched by ActivityReceiver; the receiver is registered with RECEIVER_NOT_EXPORTED,
     * so broadcasts from other apps are not delivered to it.
     */
    private static final String ALERT_FINISH_ACTIVITY = "com.examobile.applib.activity.AlertActivity.FINISH_REQUEST";
    private static final String ALERT_BUY_ADBLOCK = "com.examobile.applib.activity.AlertActivity.BUY_ADBLOCK";
    private static final String A4U_CLOSING = "com.examobile.applib.activity.AlertActivity.A4UCLOSING";
    private static final String SHARE_SELECTED = "SHARE_SELECTED";
    private static final String RATE_US_CLICKED = "RATE_US_CLICKED";
    private static final String A4U_CONFIG_UPDATE = "a4u_config_updated";

    /**
     * PREFS_NAME is only used for the sign-in flag saved in onStop and restored in
     * registerAppReceivers; the other keys are read through the preferences object that
     * LocationUtils.getPrefs returns.
     */
    private static final String PREFS_NAME = "APPLIB_PREFS";
    private static final String PREF_FEATURES = "Feat";
    private static final String LAST_RECOM_GENERATION = "LAST_RECOM_GENERATION";
    private static final String PREF_A4U_UPDATE_TIME = "a4uUptime";
    private static final String PREF_UPDATE_DELAY = "UpdateDelay";
    /**
     * Fallback interval in milliseconds between update checks in scheduleDelayedChecks, used when
     * PREF_UPDATE_DELAY has no stored value.
     */
    private static final long DEFAULT_DELAY = 8640000L;
    private static final String APPLIB_INTERSTITIAL_TRIGGER = "APPLIB_INTERSTITIAL_TRIGGER";

    /**
     * Features requested by the activity itself
     */
    private static final int FEATURE_BANNER = 1;
    /**
     * hasFeature tests these against activityFeatures; for example a clientSelection of 1|32|1024
     * = 1057 turns on the banner, interstitial and drawer features and nothing else.
     */
    private static final int FEATURE_PURCHASE = 4;
    private static final int FEATURE_RATE_DIALOG = 16;
    private static final int FEATURE_INTERSTITIAL = 32;
    private static final int FEATURE_AUTO_SOUNDS_UPDATE = 64;
    private static final int FEATURE_RECOM = 128;
    private static final int FEATURE_LAUNCH_ANIMATION = 256;
    private static final int FEATURE_INTERSTITIAL_SPLASHSCREEN = 512;
    private static final int FEATURE_DRAWER = 1024;
    private static final int FEATURE_PREMIUM_BUTTON = 2048;

    /**
     * Flags stored in the preferences
     */
    private static final int FLAG_RECOM = 1;
    /**
     * Bits of featureFlags. Most checks AND one of these with the matching activity bit; for
     * example isRecomFeatureEnabled needs FEATURE_RECOM (128) in activityFeatures and FLAG_RECOM
     * (1) in featureFlags. isBannerFeatureEnabled and isSplashEnabled test only the preference bit
     * and the ad-free state.
     */
    private static final int FLAG_BANNER_ADS = 2;
    private static final int FLAG_LAUNCH_INTERSTITIAL = 4;
    private static final int FLAG_LAUNCH_ANIMATION = 8;
    private static final int FLAG_RATE_DIALOG = 64;

    /**
     * getAppType returns 0 when appConfig is null, which equals this value, so purchase setup and
     * purchase queries treat a missing config as this type.
     */
    private static final int APPTYPE_FREE = 0;

    /**
     * Keys of the SparseArray built in createMenuItems and the ids handed to handleMenuAction,
     * which acts on BUY_ADBLOCK, STORE and FEEDBACK and closes the drawer for any id.
     */
    private static final int SIDE_MENU_MORE_APPS = 1000;
    private static final int SIDE_MENU_BUY_ADBLOCK = 1100;
    private static final int SIDE_MENU_STORE = 1200;
    private static final int SIDE_MENU_FEEDBACK = 1300;
    private static final int SIDE_MENU_SHARE = 1400;

    /**
     * One day in milliseconds; the recommendation freshness used when PREF_AUTO_RECOM_TIMEOUT is
     * not stored.
     */
    private static final long AUTO_RECOM_REFRESH_VALUE = (3600000L*24L);

    private static final String PREF_AUTO_RECOM_TIMEOUT = "AutoRecomTimeout";


    /**
     * Gates logDebug output. It is passed to GameHelper only when getGameHelper first builds the
     * helper, so it must be set before that call to have an effect there.
     */
    protected boolean debugLogging;

    private static final String GOOGLEPLUS_LOGGED_IN = "GooglePlusLoggedIN";
    /**
     * Handed to the GameHelper constructor; initActivityWithFeatures overwrites it with
     * gameHelperFlagsFeat before registerAppReceivers can build the helper.
     */
    protected int gameHelperFlags = 1;

    protected boolean purchaseRequested = false;
    private PurchaseHelper purchaseHelper;
    protected View contentContainer;
    private ActivityReceiver activityReceiver;
    protected GameHelper gameHelper;
    private DrawerLayout drawerLayout;
    private SideMenuAdapter drawerAdapter;
    private View drawerFooter;
    private AdListener bannerListener;
    /**
     * While true, refreshBanner takes the ad-free branch and removes the banner instead of loading
     * one.
     */
    private boolean bannerSuppressed;
    /**
     * Written by the banner listener in loadBannerAd; createAdClickListener reads it to decide
     * whether a tap on the fallback image opens the store page.
     */
    private boolean bannerLoaded;
    private ProgressDialog loadingDialog;
    /**
     * Created in initActivityWithFeatures on the thread running onCreate. It carries the
     * launch-sequence delays and the scheduleDelayedChecks runnable, all cleared together in
     * onDestroy.
     */
    private Handler uiHandler;
    /**
     * Full-screen overlay shown while an interstitial loads; dismissLoadingDialog nulls it so the
     * next showLoadingDialog builds a fresh one.
     */
    private Dialog fullScreenDialog;
    /**
     * Filled lazily by getPrefs on first use and reused afterwards.
     */
    private SharedPreferences prefsCache;
    /**
     * Set by the RecomDialogTask callback and consumed by showPendingRecomDialog, which clears it
     * after showing.
     */
    private RecomDialog pendingRecomDialog = null;
    private AppConfig appConfig;
    private ImageView fallbackImage;
    private SideMenuHeaderViews sideMenuHeader;
    private AnalyticsHelper analyticsTracker;
    private AdListener interstitialListener;
    /**
     * Starts with only FEATURE_BANNER; initActivityWithFeatures replaces it with the caller's
     * clientSelection.
     */
    private int activityFeatures = 1;
    /**
     * Fallback for featureFlags when PREF_FEATURES is not stored. It stays 0 until
     * initActivityWithFeatures assigns defaultPreferenceValue, so initActivity called from
     * onCreate passes 0.
     */
    private int defaultFeatures;
    /**
     * Milliseconds an interstitial may take to load. showInterstitialNow overwrites it with its
     * timeout argument, and wrapInterstitialListener compares elapsed time since
     * interstitialRequestTime against it.
     */
    private long interstitialTimeout=10000L;
    private long interstitialRequestTime = 0;
    /**
     * Mask of FLAG_ bits from preferences. Reread in initActivityWithFeatures, onStart and the
     * config-update broadcast, so a check made between two reads sees the older value.
     */
    private int featureFlags;

    /**
     * When true, the next onPostResume runs scheduleDelayedChecks once and clears it; set by
     * launch paths that show no splash dialog.
     */
    protected boolean pendingStartTasks = false;

    /**
     * Starts at 0, so the first back press always counts as more than 2000 ms after the previous
     * one.
     */
    private long lastBackPressTime;

    /**
     * Cleared before handing off to settings, the mail app or a browser, so the following onPause,
     * onStop and onDestroy skip stopSound; onRestart, onResume and onStart set it back.
     */
    protected boolean soundActive = true;
    /**
     * False from initActivityWithFeatures until the content is shown; while false, onBackPressed
     * ignores presses completely.
     */
    protected boolean backPressEnabled = true;
    protected boolean windowFocused = true;
    /**
     * Reset by showInterstitialNow. The wrapped listener sets it on a load or on an in-time
     * failure, which stops the timeout runnable from reporting a second failure.
     */
    protected boolean interstitialLoaded=false;

    /**
     * Runs during construction, before onCreate and before any layout is inflated.
     */
    public BaseActivity() {
        LocaleHelper.applyLocale(this);
    }

    /**
     * Pauses the AdView that loadBannerAd places as child 0 of ad_container. Any exception,
     * including a null container when the layout lacks it, is printed and swallowed so onPause
     * carries on.
     */
    private void pauseBannerAd() {
        try {
            RelativeLayout adContainer = findViewById(R.id.ad_container);
            if(adContainer.getChildCount()>0) {
                if (adContainer.getChildAt(0) instanceof AdView) {
                    AdView ad = (AdView) adContainer.getChildAt(0);
                    if (ad != null) {
                        ad.pause();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns how long generated recommendations stay fresh.
     */
    private long getAutoRecomTimeout() {
        // A stored value wins; with none stored, needsRecomGeneration becomes due once the last
        // generation is more than 24 hours old.
        return getPrefs().getLong(PREF_AUTO_RECOM_TIMEOUT,AUTO_RECOM_REFRESH_VALUE);
    }


    /**
     * Reached from handleBuyAdBlock for the free app type; it disconnects the helper and then
     * calls showBasicPurchase with this activity.
     */
    private void releasePurchaseHelper() {
        if (purchaseHelper != null) {
            purchaseHelper.disconnect();
            purchaseHelper.showBasicPurchase(this);
        }
    }

    /**
     * Copies the config into the header views that setupDrawer built, so sideMenuHeader must
     * already exist. A text size of -1 keeps the layout's size; any other value is applied in
     * pixels.
     */
    private void updateSideMenuHeader(SideMenuConfig headerConfig) {
        sideMenuHeader.container.setBackgroundColor(headerConfig.getBackgroundColor());
        sideMenuHeader.titleView.setText(headerConfig.getTitle());
        sideMenuHeader.titleView.setTextColor(headerConfig.getTextColor());
        sideMenuHeader.iconView.setImageDrawable(headerConfig.getIcon());
        if (headerConfig.getTextSize() != -1) {
            sideMenuHeader.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerConfig.getTextSize());
        }
        Log.d("AppLib230","Set side menu header contentt");
        sideMenuHeader.container.invalidate();
    }

    /**
     * With nothing stored the baseline is 0, so the first check is always due. Example: last
     * generation at 1,000,000 ms, now 90,000,000 ms, default timeout 86,400,000; the difference
     * 89,000,000 exceeds it, so the result is true.
     */
    private boolean needsRecomGeneration() {
        if (!isRecomFeatureEnabled()) return false;
        long lastGeneration = getPrefs().getLong(LAST_RECOM_GENERATION,0L);
        return (System.currentTimeMillis() - lastGeneration > getAutoRecomTimeout());
    }

    /**
     * Ends the splash. With no dialog, or when ad-free, it shows the content, removes the
     * watermark and schedules the delayed checks at once. Otherwise the dialog is shown and those
     * steps wait for its dismissal.
     */
    private void showPendingRecomDialog() {
        if (pendingRecomDialog == null || isAdFree()) {
            contentContainer.setVisibility(View.VISIBLE);
            View splash = findViewById(R.id.launch_watermark);
            if (splash!=null) {
                splash.clearAnimation();
                splash.setVisibility(View.GONE);
            }
            scheduleDelayedChecks();
            return;
        }
        // scheduleDelayedChecks runs only after the user closes the dialog, and only when the
        // watermark view exists.
        pendingRecomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                View splash = findViewById(R.id.launch_watermark);
                if (splash!=null) {
                    splash.clearAnimation();
                    splash.setVisibility(View.GONE);
                    scheduleDelayedChecks();
                }
            }});
        // While finishing, the dialog is not shown and stays in pendingRecomDialog.
        if (!isFinishing()) {
            pendingRecomDialog.show();
            pendingRecomDialog = null;
        }
        // The watermark's animation and drawable are cleared right away, even though the view
        // stays visible until the dialog's dismissal hides it.
        View image = findViewById(R.id.launch_watermark);
        if (image!=null) {
            image.clearAnimation();
            ((ImageView)image).setImageDrawable(null);
        }

    }


    /**
     * Each callback passes through runOnUiThread, so it works whichever thread the helper calls
     * from. onSetupStarted shows a non-cancelable progress dialog and queries purchases when
     * online. onSetupFinished dismisses it and reports failure. onPurchaseUpdated and
     * onProductDetails then route by product id to the hooks.
     */
    private void initPurchases() {
        purchaseHelper = new PurchaseHelper.Builder(this,getPurchaseConfig())
                .setListener(new PurchaseHelper.Listener() {
                    @Override
                    public void onSetupFinished(final boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Guarded because loadingDialog is only created in onSetupStarted.
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                if (!success) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                                    builder.setMessage(R.string.purchase_setup_failed)
                                            .setPositiveButton("OK", null);
                                    builder.create().show();
                                }

                            }
                        });
                    }

                    @Override
                    public void onPurchaseUpdated(final String productId, final boolean purchased) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ids are compared with the configured basic, premium and promo
                                // ids in that order, and an id matching none is ignored. A match
                                // stores the unlock state, reruns refreshBanner so the banner is
                                // loaded or removed for the new state, and on purchase calls the
                                // matching hook.
                                if (productId.equals(getPurchaseConfig().getBasicProductId())) {
                                    LocationUtils.setBasicUnlocked(getApplicationContext(), purchased);
                                    refreshBanner();
                                    if (purchased) {
                                        onBasicUnlocked();
                                    }
                                } else if (productId.equals(getPurchaseConfig().getPremiumProductId())) {
                                    LocationUtils.setPremiumUnlocked(getApplicationContext(), purchased);
                                    refreshBanner();
                                    if (purchased) {
                                        onPremiumUnlocked();
                                        if (hasFeature(FEATURE_PREMIUM_BUTTON)) {
                                            // Analytics for premium purchases are sent only by
                                            // activities that declare FEATURE_PREMIUM_BUTTON.
                                            AnalyticsHelper.getInstance(BaseActivity.this).sendEvent("Premium", "PAID","purchased",1L);
                                        }
                                    }
                                } else if (productId.equals(getPurchaseConfig().getPromoProductId())) {
                                    LocationUtils.setPromoUnlocked(getApplicationContext(), purchased);
                                    refreshBanner();
                                    if (purchased) {
                                        onPromoUnlocked();
                                        if (hasFeature(FEATURE_PREMIUM_BUTTON)) {
                                            AnalyticsHelper.getInstance(BaseActivity.this).sendEvent("Premium", "PAID_PROMO","purchased",1L);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onProductDetails(final ProductInfo info) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (info.getProductId().equals(getPurchaseConfig().getBasicProductId())) {
                                    onBasicProductReceived(info);
                                } else if (info.getProductId().equals(getPurchaseConfig().getPremiumProductId())) {
                                    onPremiumProductReceived(info);
                                } else if (info.getProductId().equals(getPurchaseConfig().getPromoProductId())) {
                                    onPromoProductReceived(info);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSetupStarted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new ProgressDialog is built on every setup start and replaces
                                // the reference to any earlier one.
                                loadingDialog = new ProgressDialog(BaseActivity.this);
                                loadingDialog.setMessage(getString(R.string.purchase_loading));
                                loadingDialog.setIndeterminate(false);
                                loadingDialog.setCancelable(false);
                                loadingDialog.show();
                                // When offline no query is started: the dialog is cancelled and
                                // the user is sent to connection settings.
                                if (isOnline()) {
                                    purchaseHelper.queryPurchases();
                                } else {
                                    loadingDialog.cancel();
                                    openConnectionSettings();
                                }
                            }
                        });
                    }
                }).build();
    }

    private void stopPurchaseHelper() {
        if (purchaseHelper!=null) {
            purchaseHelper.stopSetup();
        }
    }

    /**
     * Needs the activity's FEATURE_INTERSTITIAL bit, the banner-ads preference flag and a
     * non-ad-free state; onBackPressed uses it to choose ExitDialog over the normal back
     * behaviour.
     */
    private boolean isInterstitialAllowed() {
        return hasFeature(FEATURE_INTERSTITIAL) && isBannerFeatureEnabled();
    }


    /**
     * Checks only the preference flag and the ad-free state; isSplashAllowed adds the activity's
     * FEATURE_INTERSTITIAL_SPLASHSCREEN bit.
     */
    private boolean isSplashEnabled() {
        return (featureFlags & FLAG_LAUNCH_INTERSTITIAL) == FLAG_LAUNCH_INTERSTITIAL && !isAdFree();
    }


    private boolean isSplashAllowed() {
        return hasFeature(FEATURE_INTERSTITIAL_SPLASHSCREEN) && isSplashEnabled();
    }


    /**
     * Each call destroys the container's AdView and adds a new one, so pauseBannerAd and
     * resumeBannerAd reach it as child 0.
     */
    private void loadBannerAd(RelativeLayout layout, String adUnitId) {
        // The previous AdView is destroyed before removeAllViews detaches it, so it does not stay
        // alive while the replacement is added.
        if (layout.getChildAt(0) instanceof AdView) {
            ((AdView) layout.getChildAt(0)).destroy();
        }
        layout.removeAllViews();
        AdView adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getBannerSize());
        // The inner listener first updates bannerLoaded and the fallback image, then forwards each
        // event to bannerListener when one is set.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (bannerListener!=null) {
                    bannerListener.onAdClicked();
                }
                super.onAdClicked();
            }


            @Override
            public void onAdClosed() {
                if (bannerListener!=null) {
                    bannerListener.onAdClosed();
                }
                super.onAdClosed();
            }


            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // On failure the fallback image takes the banner's place, unless a subclass hides
                // the banner through isBannerHidden.
                bannerLoaded=false;
                logWarning("FAILED TO LOAD ADS: "+error.getCode());
                if (fallbackImage!=null) {
                    if (!isBannerHidden()) fallbackImage.setVisibility(View.VISIBLE);
                }
                super.onAdFailedToLoad(error);
                if (bannerListener != null) {
                    bannerListener.onAdFailedToLoad(error);
                }
            }

            @Override
            public void onAdImpression() {
                if (bannerListener!=null) {
                    bannerListener.onAdImpression();
                }
                super.onAdImpression();
            }


            @Override
            public void onAdLoaded() {
                // A successful load hides the fallback image, which refreshBanner or setupAdBanner
                // stored in fallbackImage.
                bannerLoaded=true;
                if (fallbackImage!=null) {
                    fallbackImage.setVisibility(View.GONE);
                }
                super.onAdLoaded();
                if (bannerListener != null) {
                    bannerListener.onAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                if (bannerListener!=null) {
                    bannerListener.onAdOpened();
                }
                super.onAdOpened();
            }
        });
        layout.addView(adView);
        // Exceptions from loadAd are swallowed, which leaves the empty AdView in place and
        // bannerLoaded unchanged.
        try {
            adView.loadAd(getBannerRequest());
        } catch (Exception e) {
            //Quietly
        }
    }



    /**
     * Deferred start-up, reached from initActivityWithFeatures either directly or from a uiHandler
     * runnable during the launch animation. It sets the app id, binds GameHelper for activities
     * implementing its Listener, starts purchase setup, registers the receiver and builds the
     * drawer. Until it runs, addDrawerItem and notifyDrawerItem do nothing.
     */
    private void registerAppReceivers() {
        if (this instanceof AppIdentity) {
            AppIdentity appIdentity = (AppIdentity) this;
            LocationUtils.setAppId(appIdentity.getAppId());
        }
        soundActive = true;


        if (this instanceof GameHelper.Listener) {
            if (gameHelper == null) {
                getGameHelper();
            }

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Restores the sign-in state that onStop wrote to PREFS_NAME, defaulting to false on
            // the first run.
            gameHelper.setGooglePlusLoggedIn(prefs.getBoolean(GOOGLEPLUS_LOGGED_IN, false));
            gameHelper.setListener((GameHelper.Listener) this);
        }

        if (hasFeature(FEATURE_PURCHASE)) {
            startPurchaseSetup();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ALERT_FINISH_ACTIVITY);
        filter.addAction(ALERT_BUY_ADBLOCK);
        filter.addAction(A4U_CLOSING);
        filter.addAction(SHARE_SELECTED);
        filter.addAction(RATE_US_CLICKED);
        filter.addAction(A4U_CONFIG_UPDATE);
        activityReceiver = new ActivityReceiver();
        // onDestroy unregisters the instance stored here; the null check there covers an activity
        // destroyed before this method ran.
        ContextCompat.registerReceiver(this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Needs drawer_layout from base_main, which initActivityWithFeatures loaded with
        // super.setContentView before any path reaches this call.
        setupDrawer();
    }


    /**
     * Offline or ad-free clears any pending dialog, so showPendingRecomDialog then reveals the
     * content directly.
     */
    private void loadRecomDialog(final boolean showWhenReady) {
        // The task hands the dialog to onRecomReady. With showWhenReady false the dialog waits for
        // the timed showPendingRecomDialog call in the launch sequence; with true it is shown as
        // soon as it is ready.
        if (isOnline() && !isAdFree()) {
            new RecomDialogTask(this,showWhenReady) {
                @Override
                public void onRecomReady(RecomDialog dialog, boolean showWhenReady) {
                    pendingRecomDialog = dialog;
                    if (showWhenReady) {
                        showPendingRecomDialog();
                    }
                }
            }.execute();
        } else {
            pendingRecomDialog = null;
        }
    }

    private void queryPurchases() {
        if (purchaseHelper!=null) {
            purchaseHelper.queryPurchases();
        }
    }


    protected static void logWarning(final String text) {
        Log.w("Applib BaseActivity ", "AppLib Warning: "+text);
    }

    /**
     * Posted 500 ms ahead on uiHandler, so onDestroy drops it if the activity goes first. The
     * update check needs FEATURE_AUTO_SOUNDS_UPDATE, an app type below 2, being online, and more
     * than the stored delay (DEFAULT_DELAY when unset) since PREF_A4U_UPDATE_TIME. The timestamp
     * is written after runUpdateCheck returns, whatever it returned.
     */
    private void scheduleDelayedChecks() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasFeature(FEATURE_AUTO_SOUNDS_UPDATE) && getAppType()<2) {
                    // With no stored time the baseline is 0, so the first run on an online device
                    // always performs the check.
                    final long lastCheckTime = LocationUtils.getPrefs(BaseActivity.this).getLong(PREF_A4U_UPDATE_TIME, 0);
                    //Run the update check once the configured delay has passed and the device is online
                    if (System.currentTimeMillis() - lastCheckTime > getPrefs().getLong(PREF_UPDATE_DELAY, DEFAULT_DELAY) && isOnline()) {
                        runUpdateCheck();
                        SharedPreferences.Editor editor = LocationUtils.getPrefs(BaseActivity.this).edit();
                        editor.putLong(PREF_A4U_UPDATE_TIME, System.currentTimeMillis());
                        editor.apply();
                    }
                }
                // startRecomUpdater stamps LAST_RECOM_GENERATION first, so a later run within the
                // timeout finds nothing due.
                if (isRecomFeatureEnabled() && isOnline() && needsRecomGeneration()) {
                    startRecomUpdater();
                }
            }
        }, 500);
    }

    /**
     * Uses a fixed 100 ms delay between the load and the show.
     */
    private void loadInterstitial(String adUnitId,AdListener listener) {
        loadInterstitialAd(adUnitId,listener,100);
    }

    /**
     * The caller's listener is wrapped first and stored in interstitialListener, then the ad is
     * loaded with the Google Mobile Ads InterstitialAd API. The full-screen callbacks are mapped
     * back onto AdListener methods so callers deal with one listener type. Every callback reads
     * the shared field, so a later load changes the listener that earlier callbacks reach.
     */
    private void loadInterstitialAd(String adUnitId, final AdListener listener, long showDelay) {

        AdRequest request = getInterstitialRequest();


        interstitialListener = wrapInterstitialListener(listener,showDelay);



        InterstitialAd.load(this, adUnitId, request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        // Stored so the delayed show posted by wrapInterstitialListener can find
                        // the ad.
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback(){
                                    @Override
                                    public void onAdClicked() {
                                        super.onAdClicked();
                                        interstitialListener.onAdClicked();
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        interstitialListener.onAdClosed();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                        // A show failure is reported as a load failure, rebuilding
                                        // a LoadAdError from the AdError's code, message, domain
                                        // and cause with no response info.
                                        interstitialListener.onAdFailedToLoad(new LoadAdError(adError.getCode(),adError.getMessage(),adError.getDomain(),adError.getCause(),null));
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                        interstitialListener.onAdImpression();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        interstitialListener.onAdOpened();
                                    }
                                }
                        );
                        // Called after the content callback is attached, so the show that the
                        // wrapper schedules already has callbacks wired.
                        interstitialListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        interstitialListener.onAdFailedToLoad(loadAdError);
                    }
                });

    }


    /**
     * commit writes the timestamp synchronously before RecomUpdater is started, so the next
     * needsRecomGeneration already sees the new time.
     */
    private void startRecomUpdater() {
        getPrefs().edit().putLong(LAST_RECOM_GENERATION, System.currentTimeMillis()).commit();
        Intent updaterIntent = new Intent(this,RecomUpdater.class);
        startService(updaterIntent);

    }

    /**
     * This getter and the other config getters return a fixed fallback while appConfig is null;
     * appConfig is loaded in initActivityWithFeatures, so calls made earlier get the fallback.
     */
    protected String getAlertLink() {
        return appConfig==null ? "nolink" : appConfig.getAlertLink();
    }

    protected byte getAppType() {
        return appConfig==null ? 0 : appConfig.getAppType();
    }

    /**
     * Called from each setContentView override once the new content is in place. Online it defers
     * to refreshBanner. Offline it reports an error with code 2 to bannerListener, points the
     * fallback image at the splash drawable and the click listener, and hides it when ad-free or
     * hidden.
     */
    protected void setupAdBanner() {
        if (!hasFeature(FEATURE_BANNER)) return;
        if (isOnline()) {
            refreshBanner();
        } else {
            if (bannerListener != null) {
                bannerListener.onAdFailedToLoad(new LoadAdError(2, "App is Offline", "com.examobile.applib", null, null));
            }

            ImageView fallbackImage = findViewById(R.id.ad_fallback_image);
            this.fallbackImage = fallbackImage;
            if (fallbackImage != null) {
                fallbackImage.setImageResource(getSplashImageRes());
                if (isAdFree() || isBannerHidden()) {
                    fallbackImage.setVisibility(View.GONE);
                }
                fallbackImage.setOnClickListener(createAdClickListener());
            }

        }
    }

    /**
     * A labelRes of 0 means the manifest label was a literal, so nonLocalizedLabel is used;
     * otherwise the string resource is resolved.
     */
    public String getAppLabel() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }


    protected void onRateUsClicked() {
        //Nothing to do here
    }

    /**
     * Mirror of pauseBannerAd: resumes child 0 of ad_container and prints and swallows any
     * exception.
     */
    protected void resumeBannerAd() {
        try {
            RelativeLayout adContainer = findViewById(R.id.ad_container);

            if(adContainer.getChildCount()>0) {
                if (adContainer.getChildAt(0) instanceof AdView) {
                    AdView ad = (AdView) adContainer.getChildAt(0);
                    if (ad != null) {
                        ad.resume();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no config, the slot is built from fixed values and the current interstitialTimeout, so
     * its timeout follows the last showInterstitialNow call.
     */
    protected AdSlot getBannerConfig() {
        return appConfig==null ? new AdSlot("AM","BN","0",interstitialTimeout) : appConfig.getBannerConfig();
    }


    protected void onShareSelected() {
        //Nothing to do here
    }

    protected int getSplashImageRes() {
        return appConfig==null ? R.drawable.ad_fallback : appConfig.getSplashRes();
    }

    /**
     * Ids without a case still close the drawer. A subclass overriding this to handle ids added
     * through addDrawerItem can call super for the built-in ones.
     */
    protected void handleMenuAction(int id) {

        switch (id) {
            case SIDE_MENU_BUY_ADBLOCK:
                handleBuyAdBlock();
                break;
            case SIDE_MENU_STORE:
                openStorePage();
                break;
            //Menu button [Send Feedback]
            case SIDE_MENU_FEEDBACK:
                sendFeedback();
                break;
        }

        closeDrawer();

    }

    /**
     * Unlike the other config getters it has no null fallback, so it needs appConfig loaded by
     * initActivityWithFeatures.
     */
    public PurchaseConfig getPurchaseConfig() {
        return appConfig.getPurchaseConfig();
    }


    protected void openStorePage() {
        if (!LocationUtils.isOnline(getApplicationContext())) {
            LocationUtils.openConnectionSettings(this);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getStoreUrl()));
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                String message = ""+e.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(message.contains("samsungapps") ? getString(R.string.store_error_samsung) : message.contains("amzn://") ? getString(R.string.store_error_amazon) : getString(R.string.store_error_default));
                builder.setTitle(R.string.store_error_title);

                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                builder.setCancelable(false);
                builder.show();
            }
        }

    }

    protected String getHelpEmail() {
        return appConfig==null ? "help@appmaker.example": appConfig.getHelpEmail();
    }

    protected void onPremiumUnlocked() {
        //Nothing to do here
    }

    /**
     * Builds the helper lazily, once, with gameHelperFlags and debugLogging. Activities that do
     * not implement GameHelper.Listener get null and a warning on every call.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.Listener) {
            if (gameHelper == null) {
                gameHelper = new GameHelper(this, gameHelperFlags);

                gameHelper.setDebugLogging(debugLogging);
            }

            return gameHelper;
        } else {
            logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;
        }
    }

    protected void onPromoUnlocked() {
        //Nothing to do here
    }

    protected String getShareLink() {
        return appConfig==null ? "nolink": appConfig.getShareLink();
    }

    protected AdSlot getInterstitialConfig() {
        return appConfig==null ?new AdSlot("AM","IN","0",interstitialTimeout) : appConfig.getInterstitialConfig();
    }

    /**
     * Premium counterpart of releasePurchaseHelper. The analytics click event is sent even when
     * purchaseHelper is null, provided FEATURE_PREMIUM_BUTTON is set.
     */
    protected void releasePurchaseHelperAndShow() {
        if (purchaseHelper!=null) {
            purchaseHelper.disconnect();
            purchaseHelper.showPremiumPurchase(this);
        }
        if (hasFeature(FEATURE_PREMIUM_BUTTON)) {
            AnalyticsHelper.getInstance(this).sendEvent("Premium", "PAID","clicked",1L);
        }
    }

    protected String getShareText() {
        return appConfig==null ? getString(R.string.store_link) :  appConfig.getShareText();
    }

    /**
     * Shares information about application
     */
    public void shareApp() {
        // Passes the label together with the config-derived share text, link and help address;
        // each falls back to its fixed value while appConfig is null.
        LocationUtils.shareApp(this, getAppLabel(), getShareText(), getShareLink(), getHelpEmail());
    }

    protected String getStoreUrl() {
        return appConfig==null ? getString(R.string.store_link) : appConfig.getStoreUrl();
    }


    /**
     * Passing 0, 0 after finish and again after startActivity suppresses both the exit and entry
     * animations, so the restart shows as an in-place refresh.
     */
    public void restartActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * The preferences object is fetched once from LocationUtils with the application context and
     * cached for the activity's lifetime.
     */
    protected SharedPreferences getPrefs() {
        if (prefsCache==null) {
            prefsCache = LocationUtils.getPrefs(getApplicationContext());
        }
        return prefsCache;
    }


    /**
     * Does nothing before setupDrawer has built drawerAdapter or when the drawer feature is off.
     */
    protected void notifyDrawerItem(int itemId) {
        if (drawerAdapter!=null) {
            drawerAdapter.selectItem(itemId);
        }
    }

    protected String getRateLink() {
        return appConfig==null ? "nolink" : appConfig.getRateLink();
    }

    protected void setGameHelperFlags(int flags) {
        gameHelperFlags = flags;
    }

    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }


    protected String getSupportLink() {
        return appConfig==null ? "nolink" : appConfig.getSupportLink();
    }

    /**
     * Clearing soundActive makes the following onPause and onStop skip stopSound while the mail
     * app is in front.
     */
    protected void sendFeedback() {
        soundActive=false;
        LocationUtils.sendFeedbackEmail(this, getBrandName(), getShareLink(), getRateLink(), getAlertLink(), getSupportLink());
    }

    /**
     * Hook for subclasses; returning true keeps the fallback image hidden in refreshBanner,
     * setupAdBanner and the banner failure listener.
     */
    protected boolean isBannerHidden() {
        return false;
    }

    /**
     * Dismiss errors are swallowed, and the field is nulled whether or not the dialog was showing.
     */
    protected void dismissLoadingDialog() {
        if (fullScreenDialog!=null) {
            if (fullScreenDialog.isShowing()) {
                try {
                    fullScreenDialog.dismiss();
                } catch (Exception e) {
                    //Do nothing
                }
            }
            fullScreenDialog = null;
        }
    }

    protected void openConnectionSettings() {
        soundActive=false;
        LocationUtils.openConnectionSettings(this);
    }

    /**
     * Ad-free or suppressed removes the banner and hides the fallback. Otherwise only the "AM"
     * network is loaded; a slot naming any other network leaves the container as it was.
     * isBannerHidden is checked last so it hides the fallback in both branches.
     */
    protected void refreshBanner() {
        if (!hasFeature(FEATURE_BANNER)) return;

        //Get our layout
        RelativeLayout adContainer = findViewById(R.id.ad_container);
        fallbackImage = findViewById(R.id.ad_fallback_image);
        if (fallbackImage != null) {
            fallbackImage.setImageResource(getSplashImageRes());
        }


        if (!isAdFree() && !bannerSuppressed) {
            AdSlot adSlot = getBannerConfig();
            if (adContainer != null) {
                if (adSlot.network.equals("AM")) {
                    loadBannerAd(adContainer, adSlot.adUnitId);
                }
            }
            if (fallbackImage != null) {
                fallbackImage.setOnClickListener(createAdClickListener());
            }
        } else {
            if (adContainer != null) {
                if(adContainer.getChildCount()>0) {
                    adContainer.removeAllViews();
                }
            }
            if (fallbackImage != null) {
                fallbackImage.setVisibility(View.GONE);
            }
        }

        if (isBannerHidden()) {
            if (fallbackImage != null) {
                fallbackImage.setVisibility(View.GONE);
            }
        }
    }


    protected boolean shouldConfirmExit() {
        return false;
    }

    /**
     * Purchase setup only runs for the free app type; other types never build purchaseHelper, so
     * the purchase methods guarded by its null check do nothing.
     */
    protected void startPurchaseSetup() {
        if (getAppType()== APPTYPE_FREE) {
            initPurchases();
        }
    }

    /**
     * A dialog that is already showing is reused, so repeated calls keep one overlay.
     * ColorDrawable(0) is fully transparent, leaving only the loading_dialog layout visible.
     */
    protected void showLoadingDialog() {
        if (fullScreenDialog==null || !fullScreenDialog.isShowing()) {
            fullScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullScreenDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            fullScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fullScreenDialog.setCancelable(false);
            fullScreenDialog.setContentView(R.layout.loading_dialog);
            fullScreenDialog.show();
        }
    }

    /**
     * Requires drawer_layout in the base layout. The footer is the side_menu_footer view if
     * present; otherwise it is inflated and added to a list that has no footer, or looked up as
     * side_menu_footer_content when one already exists. The header is inflated only while
     * sideMenuHeader is null and added only if the list has none.
     */
    protected void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        if (hasFeature(FEATURE_DRAWER)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            final ListView menuListView = findViewById(R.id.side_menu_list);
            drawerFooter = findViewById(R.id.side_menu_footer);
            if ((drawerFooter == null) && (menuListView.getFooterViewsCount() == 0)) {
                drawerFooter = getLayoutInflater().inflate(R.layout.drawer_footer, menuListView, false);
                menuListView.addFooterView(drawerFooter);
            } else if (drawerFooter==null) {
                drawerFooter = findViewById(R.id.side_menu_footer_content);

            }

            if (drawerFooter!=null) {
                View moreAppsButton = findViewById(R.id.more_apps_button);
                if (moreAppsButton != null) {
                    moreAppsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMoreApps();
                        }
                    });
                }
            }

            if (sideMenuHeader == null) {
                final View header = getLayoutInflater().inflate(R.layout.side_menu_header, menuListView, false);
                if (header != null) {
                    sideMenuHeader = new SideMenuHeaderViews();
                    sideMenuHeader.container = header.findViewById(R.id.side_menu_header_container);
                    sideMenuHeader.titleView = header.findViewById(R.id.side_menu_header_title);
                    sideMenuHeader.iconView = header.findViewById(R.id.side_menu_header_icon);
                }
                if (menuListView.getHeaderViewsCount() == 0) {
                    menuListView.addHeaderView(header);
                }
            }


            // A subclass returning null keeps the layout's default header content.
            final SideMenuConfig config = createSideMenuHeader();
            if (config != null) {
                updateSideMenuHeader(config);
            }
            // A new adapter is created and set on every call, replacing any items added earlier
            // through addDrawerItem.
            drawerAdapter = createDrawerAdapter();

            menuListView.setAdapter(drawerAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void stopPurchasesIfNeeded() {
        if (getAppType()==APPTYPE_FREE) {
            stopPurchaseHelper();
        }
    }

    /**
     * Uses the library's own trigger name, so the start-count rule in LocationUtils is tracked
     * separately from calls that pass a custom trigger.
     */
    protected boolean showInterstitialAd(final int startCount,boolean animated, AdListener adListener) {
        return showInterstitialIfTriggered(startCount,animated, APPLIB_INTERSTITIAL_TRIGGER,adListener);
    }

    /**
     * LocationUtils decides from the trigger name and startCount; when it declines, nothing is
     * loaded and false is returned.
     */
    protected boolean showInterstitialIfTriggered(int startCount,boolean animated,String triggerName, AdListener adListener) {
        if (LocationUtils.isInterstitialEnabled(getApplicationContext(),triggerName,startCount)) {
            return showInterstitialNow(animated, adListener, interstitialTimeout);
        }
        return false;
    }

    /**
     * Returns false without starting anything when offline or when AdFetchTask reports a task
     * running; true only when a new task was executed.
     */
    protected boolean runUpdateCheck() {
        if (!LocationUtils.isOnline(this) || AdFetchTask.isRunning()) return false;
        new AdFetchTask(getAppType()).execute(new Context[]{this});
        return true;
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a looper thread.
     * With timeout 10000: a load at 4000 ms is shown 100 ms later and the 10000 ms runnable only
     * dismisses the overlay; with no result by 10000 ms the caller's listener gets the timeout
     * error. True means a load was started, not that an ad will show.
     */
    protected boolean showInterstitialNow(boolean animated, final AdListener listener, long timeout) {
        if (LocationUtils.isAdFree(getApplicationContext()) || !isOnline()) return false;

        interstitialTimeout = timeout;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                dismissLoadingDialog();
                if ((listener != null) && (!interstitialLoaded)) {
                    listener.onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.examobile.applib", null,null));
                }
            }
        }, interstitialTimeout);

        if (animated) {

            showLoadingDialog();
        }

        // Must be stamped before the posted load, since the wrapper measures elapsed time from it.
        interstitialRequestTime = System.currentTimeMillis();
        interstitialLoaded=false;
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                AdSlot adSlot = getInterstitialConfig();
                if (adSlot.network.equals("AM")) {
                    loadInterstitial(adSlot.adUnitId, listener);
                }
            }
        });
        return true;
    }

    /**
     * Needs only the banner-ads preference flag and a non-ad-free state; the activity's
     * FEATURE_BANNER bit is checked separately by setupAdBanner and refreshBanner.
     */
    protected final boolean isBannerFeatureEnabled() {
        return (featureFlags & FLAG_BANNER_ADS) == FLAG_BANNER_ADS && !isAdFree();
    }


    protected boolean isAdFree() {
        return LocationUtils.isAdFree(getApplicationContext());
    }



    protected final boolean isRecomFeatureEnabled() {
        return hasFeature(FEATURE_RECOM) && (featureFlags & FLAG_RECOM) == FLAG_RECOM;
    }


    /**
     * Refreshes the remove-ads drawer entry once the basic product is owned; subclasses overriding
     * this should call super to keep that.
     */
    protected void onBasicUnlocked() {
        notifyDrawerItem(SIDE_MENU_BUY_ADBLOCK);
    }

    /**
     * Every bit of the argument must be set. With activityFeatures 1057 (1|32|1024),
     * hasFeature(32) is true, hasFeature(4) is false, and hasFeature(33) is true because both 1
     * and 32 are set.
     */
    protected boolean hasFeature(final int feature) {
        return (activityFeatures & feature) == feature;
    }

    protected boolean isOnline() {
        return LocationUtils.isOnline(getApplicationContext());
    }


    protected void addDrawerItem(final int itemId,final SideMenuItem item) {
        if (drawerAdapter!=null) {
            drawerAdapter.addItem(itemId, item);
        }
    }


    protected final boolean isRateDialogEnabled() {
        return hasFeature(FEATURE_RATE_DIALOG) && (featureFlags & FLAG_RATE_DIALOG) == FLAG_RATE_DIALOG;
    }


    protected final boolean isLaunchAnimationEnabled() {
        return hasFeature(FEATURE_LAUNCH_ANIMATION) && (featureFlags & FLAG_LAUNCH_ANIMATION) == FLAG_LAUNCH_ANIMATION;
    }

    protected String getBrandName() {
        return appConfig==null ? "Appmaker" : appConfig.getBrandName();
    }

    /**
     * Skips the query for non-free app types, where purchaseHelper is never built.
     */
    protected void queryPurchasesIfOnline() {
        if (isOnline() && getAppType()==APPTYPE_FREE) {
            queryPurchases();
        }

    }

    protected void logDebug(String message) {
        if (debugLogging) {
            Log.d("Applib BaseActivity ", message);
        }
    }

    /**
     * Offline opens settings; ad-free shows an explanatory dialog; otherwise only the free app
     * type starts the basic purchase, and other types do nothing.
     */
    protected void handleBuyAdBlock() {
        if (!isOnline()) {
            openConnectionSettings();
        } else if (LocationUtils.isAdFree(getApplicationContext())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.ad_free_title);
            alertDialog.setMessage(getResources().getString(R.string.ad_free_message));
            alertDialog.show();
        } else if (getAppType()==APPTYPE_FREE) {
            releasePurchaseHelper();
        }
    }

    protected void showToast(String msg, int len) {
        Toast.makeText(this,msg,len).show();
    }

    public void resetApplicationState() {
        // The cast requires the application class to extend BaseApplication and throws otherwise.
        BaseApplication app = (BaseApplication)getApplication();
        app.reset();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to GameHelper first, then to the purchase helper, but only for the free type
        // and a non-null data intent.
        super.onActivityResult(requestCode, resultCode, data);
        if (gameHelper!=null) {
            gameHelper.onActivityResult(requestCode,resultCode,data);
        }
        if (getAppType()==APPTYPE_FREE && purchaseHelper != null) {
            if (data != null) {
                purchaseHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presses are ignored entirely while backPressEnabled is false. Otherwise an open drawer
        // closes, an allowed interstitial shows ExitDialog, and shouldConfirmExit demands a second
        // press: presses at 5000 and 6500 ms store 5000 and show the toast, then the 1500 ms gap
        // falls through to super.
        if (backPressEnabled) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
            } else {
                if (isInterstitialAllowed()) {
                    final ExitDialog exitDialog = new ExitDialog(this) {

                        @Override
                        public void onExit() {
                            finish();
                        }

                    };
                    exitDialog.show();

                } else {
                    if (shouldConfirmExit() && (System.currentTimeMillis() - lastBackPressTime) >= 2000) {
                        lastBackPressTime = System.currentTimeMillis();
                        showToast(getString(R.string.press_back_again), Toast.LENGTH_SHORT);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale to the application after a configuration change, complementing
        // the constructor's LocaleHelper call.
        LocaleHelper.updateLocale(getApplication(), newConfig);
    }

    // super.onCreate is called from initActivityWithFeatures
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Delegates with clientSelection 1 (banner only), game helper flag 1 and the current
        // defaultFeatures, which is 0 on a new instance; subclasses override onCreate to pass
        // their own masks.
        initActivity(savedInstanceState, 1, 1);
    }

    @Override
    protected void onDestroy() {
        // Null when the activity is destroyed before a delayed launch runnable reached
        // registerAppReceivers.
        if (activityReceiver!=null) {
            unregisterReceiver(activityReceiver);
        }
        // Delayed launch steps still pending would otherwise run on the destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        if (soundActive){
            LocationUtils.stopSound();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the sound stop and super.onPause, and resumed in onResume
        // after super.onResume.
        if (hasFeature(FEATURE_BANNER)) {
            pauseBannerAd();
        }
        if (soundActive) {
            LocationUtils.stopSound();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume follows onResume, so the delayed checks start once the activity is fully
        // resumed; clearing the flag makes it one-shot.
        if (pendingStartTasks) {
            pendingStartTasks=false;
            scheduleDelayedChecks();
        }
    }

    @Override
    protected void onRestart() {
        soundActive = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFeature(FEATURE_BANNER)) {
            resumeBannerAd();
        }
        // Launch recording runs here only while the window has focus; onWindowFocusChanged records
        // on gaining focus, under the same rating condition.
        if (windowFocused) {
            if (!LocationUtils.isRatingShown(this) &&
                    (this instanceof AppIdentity)) {
                AppIdentity appIdentity = (AppIdentity) this;
                LocationUtils.recordAppLaunch(this,appIdentity.getAppId());
            }
        }

        soundActive = true;
    }

    @Override
    protected void onStart() {
        // Purchases are queried and GameHelper connected before super.onStart; the flags are
        // reread after it.
        if (hasFeature(FEATURE_PURCHASE)) {
            queryPurchasesIfOnline();
        }
        if (gameHelper != null) {
            gameHelper.connect(this);
        }
        soundActive = true;
        if (LocationUtils.isAnalyticsEnabled(this,true)) {
            analyticsTracker = AnalyticsHelper.getInstance(this);
        }

        super.onStart();

        // Rereading here applies preference changes made while the activity was stopped, and the
        // recommendation fetch below depends on the new mask.
        featureFlags = getPrefs().getInt(PREF_FEATURES,defaultFeatures);

        if (isRecomFeatureEnabled()) {
            if (isOnline()) {
                new RecomFetcher(this).fetch();
            }
        }
    }

    @Override
    protected void onStop() {
        if (hasFeature(FEATURE_PURCHASE)) {
            stopPurchasesIfNeeded();
        }

        if (soundActive) {
            LocationUtils.stopSound();
            logDebug("onStop - Sound");
        }

        // The sign-in state is saved before disconnecting, so the next registerAppReceivers can
        // restore it.
        if (gameHelper != null) {
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            editor.putBoolean(GOOGLEPLUS_LOGGED_IN, gameHelper.isSignedIn());
            editor.apply();

            gameHelper.disconnect();
        }

        // Sends one event when a tracker was obtained at onStart but analytics are now disabled.
        if (analyticsTracker!=null && !LocationUtils.isAnalyticsEnabled(this,true)) {
            analyticsTracker.sendEvent("ui_action","AnalyticsOFF","TurnedOFF",0L);
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused=hasFocus;

        if (hasFocus) {
            if (!LocationUtils.isRatingShown(this) &&
                    this instanceof AppIdentity) {
                AppIdentity appIdentity = (AppIdentity) this;
                LocationUtils.recordAppLaunch(getApplicationContext(),appIdentity.getAppId());
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected void onPromoProductReceived(ProductInfo info) {
        //Do nothing
    }

    /**
     * Wraps the given {@link AdListener} so that a loaded interstitial is shown after
     * the given delay, unless the loading timeout has already passed.
     */
    protected AdListener wrapInterstitialListener(final AdListener listener,final long showDelay) {
        // With timeout 10000, a load at 9000 ms is shown after showDelay and reported. A load at
        // 11000 ms becomes a timeout failure through this wrapper's own onAdFailedToLoad, which
        // drops it as late too, so the caller hears only from the timeout runnable in
        // showInterstitialNow.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // Set before the time check, so even a late load stops the timeout runnable if it
                // has not fired yet.
                interstitialLoaded=true;

                if (System.currentTimeMillis()-interstitialRequestTime<interstitialTimeout) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (interstitialAd!=null){
                                interstitialAd.show(BaseActivity.this);
                            }
                        }
                    }, showDelay);
                    if (listener!=null) {
                        listener.onAdLoaded();
                    }
                } else {
                    Log.w("Ads Failed","timeout: "+interstitialTimeout);
                    onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.examobile.applib", null,null));
                }


            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (listener!=null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                logWarning("Interstitial Closed");
                if (listener!=null) {
                    listener.onAdClosed();
                }
                // The overlay is dismissed after the caller's onAdClosed, so the caller runs while
                // it is still up.
                dismissLoadingDialog();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Failures after the timeout are dropped, because the timeout runnable has already
                // reported one.
                if (System.currentTimeMillis()-interstitialRequestTime<interstitialTimeout) {
                    // Marking the ad as loaded here stops the timeout runnable from sending a
                    // second failure to the caller.
                    interstitialLoaded=true;
                    logWarning("Interstitial Failed To Load ErrocCode:" + error.getCode());
                    if (listener != null) {
                        listener.onAdFailedToLoad(error);
                    }

                    dismissLoadingDialog();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (listener!=null) {
                    listener.onAdImpression();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (listener!=null) {
                    listener.onAdOpened();
                }
            }
        };
    }

    protected void onBasicProductReceived(ProductInfo info) {
        //Do nothing
    }

    /**
     * Creates banner ad request.
     *
     * @return
     */
    protected AdRequest getBannerRequest() {
        // Overridable; the default shares createAdRequest with the interstitial request.
        return createAdRequest();
    }

    /**
     * Creates interstitial screen ad request.
     *
     * @return
     */
    protected AdRequest getInterstitialRequest() {
        return createAdRequest();
    }

    protected void onPremiumProductReceived(ProductInfo info) {
        //Do nothing
    }

    protected AdRequest createAdRequest() {
        // A plain request with no targeting; subclasses can override this to change both banner
        // and interstitial requests.
        return new AdRequest.Builder().build();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates into contentContainer instead of the window, so subclass layouts sit inside
        // base_main beside the ad container and drawer. removeAllViewsInLayout skips the layout
        // request, and the inflate that adds the new views triggers one.
        ViewGroup layout = (ViewGroup) contentContainer;
        layout.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, layout, true);
        setupAdBanner();
    }

    /**
     * A helper method for quick creation of the drawer menu item.
     *
     * @param iconRes       int drawable icon res
     * @param titleRes      string title res id
     * @return constructed menu item
     */
    protected SideMenuItem createMenuItem(int iconRes, int titleRes) {
        return buildMenuItem(iconRes, titleRes, false);
    }

    /**
     * A helper method for quick creation of the drawer menu item.
     *
     * @param iconRes       int drawable icon res
     * @param titleRes      string title res id
     * @param hasBadge      determines if badge should be shown.
     * @return constructed menu item
     */
    protected SideMenuItem buildMenuItem(int iconRes, int titleRes, boolean hasBadge) {
        return new SideMenuItem.SideMenuItemBuilder(this, iconRes, titleRes)
                .setBadgeVisible(hasBadge)
                .build();
    }

    /**
     * A helper method that delegates to {@link #initActivityWithFeatures(Bundle, int, int, int)} with the
     * current default feature flags.
     *
     * @param savedInstanceState  an instance state of bundle
     * @param gameHelperClients   activity feature flags
     * @param gameHelperFlagsFeat game helper flags
     */
    protected void initActivity(final Bundle savedInstanceState, int gameHelperClients, int gameHelperFlagsFeat) {
        // Passes defaultFeatures as it currently stands, which is 0 unless set before this call.
        initActivityWithFeatures(savedInstanceState, gameHelperClients, gameHelperFlagsFeat, defaultFeatures);
    }

    /**
     * Initializes activity with given features.
     *
     * @param savedInstanceState     - an instance state of bundle
     * @param clientSelection        - activity feature flags
     * @param gameHelperFlagsFeat    - game helper flags
     * @param defaultPreferenceValue - feature flags used when none are stored
     */
    protected void initActivityWithFeatures(final Bundle savedInstanceState, int clientSelection, int gameHelperFlagsFeat, int defaultPreferenceValue) {
        // super.onCreate has to come first because onCreate skips it. The masks and uiHandler are
        // set before the preference read, appConfig before the launch branch that reads app type
        // and ad settings, and base_main before the contentContainer lookup.
        super.onCreate(savedInstanceState);
        backPressEnabled=false;
        activityFeatures = clientSelection;
        defaultFeatures = defaultPreferenceValue;

        uiHandler = new Handler();

        featureFlags = getPrefs().getInt(PREF_FEATURES,defaultFeatures);

        setGameHelperFlags(gameHelperFlagsFeat);

        appConfig = AppConfig.load(getApplicationContext());

        super.setContentView(R.layout.base_main);
        contentContainer = findViewById(R.id.content_container);

        // Only starts carrying the launcher category get the watermark sequence; other starts show
        // content at once and leave the delayed checks to onPostResume.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {

            // With the splash: fade-in over 300 ms, the recommendation dialog and receivers at 600
            // ms, showPendingRecomDialog at 3000 ms. Without it, the launch animation runs,
            // receivers register at 300 ms and the delayed checks start when the animation ends.
            // Both reveal the content at 3700 ms.
            if (isLaunchAnimationEnabled()) {
                if (isSplashAllowed()) {
                    Animation watermarkAnimation = new AlphaAnimation(0.0f, 1.0f);
                    watermarkAnimation.setDuration(300);
                    watermarkAnimation.setFillAfter(true);
                    findViewById(R.id.launch_watermark).startAnimation(watermarkAnimation);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRecomDialog(false);
                            registerAppReceivers();

                            queryPurchasesIfOnline();

                        }
                    }, 600);

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingRecomDialog();
                        }

                    }, 3000);

                } else {
                    // The cast requires the root of R.anim.launch to be a set element; any other
                    // root throws ClassCastException here.
                    AnimationSet watermarkAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch);
                    watermarkAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scheduleDelayedChecks();

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    findViewById(R.id.launch_watermark).startAnimation(watermarkAnimation);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerAppReceivers();
                            queryPurchasesIfOnline();
                        }

                    }, 300);

                }

                // Back presses stay ignored until this runs at 3700 ms, whatever the splash branch
                // did.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentContainer.setVisibility(View.VISIBLE);
                        backPressEnabled=true;
                    }

                }, 3700);

            } else {
                if (isSplashAllowed()) {
                    // pendingStartTasks stays false on this path, so scheduleDelayedChecks can
                    // only come through showPendingRecomDialog.
                    loadRecomDialog(true);
                } else {
                    // With no splash dialog to wait for, the delayed checks are left for the next
                    // onPostResume.
                    pendingStartTasks=true;
                }
                contentContainer.setVisibility(View.VISIBLE);
                registerAppReceivers();
                backPressEnabled=true;
            }
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            registerAppReceivers();
            backPressEnabled=true;
            pendingStartTasks=true;


        }


        // Records an entry event only for activities declaring FEATURE_PREMIUM_BUTTON.
        if (hasFeature(FEATURE_PREMIUM_BUTTON)) {
            AnalyticsHelper.getInstance(this).sendEvent("Premium", "Enter","Entered",1L);

        }


    }

    //-------------- PROTECTED OVERRIDABLE METHODS --------------

    /**
     * Creates proper drawer adapter.
     */
    protected SideMenuAdapter createDrawerAdapter() {
        // The adapter's own selection handling runs before handleMenuAction, which then closes the
        // drawer.
        return new SideMenuAdapter(this, createMenuItems()) {
            @Override
            public void onItemSelected(int itemId) {
                super.onItemSelected(itemId);
                handleMenuAction(itemId);
            }
        };
    }

    /**
     * Creates the click listener of the banner fallback image.
     *
     * @return clickListener
     */
    protected View.OnClickListener createAdClickListener() {
        // While no banner has loaded, the fallback image acts as a store link, or opens connection
        // settings when offline. Once a banner has loaded, a tap only acts when offline.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bannerLoaded) {
                    if (!LocationUtils.isOnline(getApplicationContext())) {
                        LocationUtils.openConnectionSettings(BaseActivity.this);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(getStoreUrl()));
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(BaseActivity.this, R.string.no_browser, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    if (!LocationUtils.isOnline(getApplicationContext())) {
                        soundActive = false;
                        LocationUtils.openConnectionSettings(BaseActivity.this);
                    }
                }
            }
        };
    }

    /**
     * Opens an Activity with more applications, if connected. Otherwise
     * opens the connection settings.
     */
    protected void openMoreApps() {
        // onMoreAppsOpened runs only after startActivity returned without throwing.
        if (isOnline()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.more_apps_url))));
                onMoreAppsOpened();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
            }
        } else {
            soundActive = false;
            openConnectionSettings();
        }
    }

    /**
     * Called after the more applications page was opened.
     */
    protected void onMoreAppsOpened() {
        //Do nothing
    }

    /**
     * It is called while setting up the drawer, allows hosting
     * class to configure {@link SideMenuConfig}
     *
     * @return created {@link SideMenuConfig}
     */
    protected SideMenuConfig createSideMenuHeader() {
        // Default header from fixed resources; overriding this with a null return keeps the
        // layout's default header content.
        return new SideMenuConfig.SideMenuConfigBuilder(this, R.drawable.side_menu_icon, R.string.side_menu_title).build();
    }

    /**
     * Creates menu items that will be added to {@link SideMenuAdapter}.
     *
     * @return menu items
     */
    protected SparseArray<SideMenuItem> createMenuItems() {
        // The remove-ads item is added only for purchase-enabled, non-ad-free activities.
        // SparseArray keeps keys sorted, so iterating by index gives ids 1000 through 1400 in
        // order, whatever the put order.
        SparseArray<SideMenuItem> menuItems = new SparseArray<>();
        menuItems.put(SIDE_MENU_MORE_APPS, buildMenuItem(R.drawable.ic_menu_more_apps, R.string.menu_more_apps, true));
        if (hasFeature(FEATURE_PURCHASE) && !LocationUtils.isAdFree(this)) {
            menuItems.put(SIDE_MENU_BUY_ADBLOCK, createMenuItem(R.drawable.ic_menu_remove_ads, R.string.menu_remove_ads));
        }
        menuItems.put(SIDE_MENU_STORE, createMenuItem(R.drawable.ic_menu_store, R.string.menu_store));
        menuItems.put(SIDE_MENU_FEEDBACK, createMenuItem(R.drawable.ic_menu_feedback, R.string.menu_feedback));
        menuItems.put(SIDE_MENU_SHARE, createMenuItem(R.drawable.ic_menu_share, R.string.menu_share));
        return menuItems;
    }

    protected AdSize getBannerSize() {
        // Overridable; loadBannerAd applies the size to each new AdView.
        return AdSize.SMART_BANNER;
    }

    @Override
    public void setContentView(View view) {
        // Same as the resource variant but uses removeAllViews, then hands the banner setup to
        // setupAdBanner.
        ViewGroup layout = (ViewGroup) contentContainer;
        layout.removeAllViews();
        layout.addView(view);
        setupAdBanner();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Like the single-view variant, but passes the caller's layout params to addView.
        ViewGroup layout = (ViewGroup) contentContainer;
        layout.removeAllViews();
        layout.addView(view, params);
        setupAdBanner();
    }
}
