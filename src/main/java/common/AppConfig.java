/*
 * load reads every field from resources into a fresh instance, and the getters only return those
 * values. The two ad slots are built with network code "AM", a format code and one fixed timeout.
 * The purchase config gets the three product ids. Each call to load reads the resources again.
 */
package common;

import android.content.Context;
import android.content.res.Resources;

import adconfig.AdSlot;
import applib.R;

/**
 * The app library's configuration of this app, read from its resources (config_app.xml).
 */
public class AppConfig {
    /**
     * 10 000 ms, that is 10 s, given to both ad slots.
     */
    private static final long AD_TIMEOUT_MS = 10000L;

    private byte appType;
    private String brandName;
    private String helpEmail;
    private String alertLink;
    private String supportLink;
    private String storeUrl;
    private String shareLink;
    private String shareText;
    private AdSlot bannerConfig;
    private AdSlot interstitialConfig;
    private PurchaseConfig purchaseConfig;

    public static AppConfig load(Context context) {
        Resources res = context.getResources();
        AppConfig config = new AppConfig();
        // The resource integer is narrowed to a byte, so values outside -128 to 127 wrap: 200
        // becomes -56.
        config.appType = (byte) res.getInteger(R.integer.applib_app_type);
        config.brandName = res.getString(R.string.applib_brand_name);
        config.helpEmail = res.getString(R.string.applib_help_email);
        config.alertLink = res.getString(R.string.applib_alert_link);
        config.supportLink = res.getString(R.string.applib_support_link);
        // The store link also serves as the rate link.
        config.storeUrl = res.getString(R.string.store_link);
        config.shareLink = res.getString(R.string.applib_share_link);
        config.shareText = res.getString(R.string.applib_share_text);
        config.bannerConfig = new AdSlot("AM", "BN", res.getString(R.string.applib_banner_id), AD_TIMEOUT_MS);
        config.interstitialConfig = new AdSlot("AM", "IN", res.getString(R.string.applib_interstitial_id), AD_TIMEOUT_MS);
        // Argument order is basic, premium, promo, the order PurchaseHelper reports them in.
        config.purchaseConfig = new PurchaseConfig(res.getString(R.string.applib_basic_product_id),
                res.getString(R.string.applib_premium_product_id), res.getString(R.string.applib_promo_product_id));
        return config;
    }

    public byte getAppType() {
        return appType;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getHelpEmail() {
        return helpEmail;
    }

    public String getAlertLink() {
        return alertLink;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    /** Rating happens on the store page. */
    public String getRateLink() {
        return storeUrl;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getShareText() {
        return shareText;
    }

    public AdSlot getBannerConfig() {
        return bannerConfig;
    }

    public AdSlot getInterstitialConfig() {
        return interstitialConfig;
    }

    public int getSplashRes() {
        // A fixed drawable, not read from the app's config values.
        return R.drawable.ad_fallback;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }
}
