/*
 * Static helpers. The unlock flags, the per-trigger interstitial counters, the per-id launch
 * counters, the analytics opt-in and the language live in the default SharedPreferences, the same
 * file that app settings such as "work_in_background" use, so keys must not clash. The flags nest:
 * promo counts as premium, and basic, premium or promo each make the app ad-free. The remaining
 * methods query connectivity or location services or start settings, share and mail activities.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * App-library helpers: the app's preferences, purchase unlock flags, connectivity and location
 * checks, sharing and feedback, launch counting, analytics and language settings.
 */
public class LocationUtils {
    private static final String BASIC_UNLOCKED = "basic_unlocked";
    private static final String PREMIUM_UNLOCKED = "premium_unlocked";
    private static final String PROMO_UNLOCKED = "promo_unlocked";
    private static final String RATING_SHOWN = "rating_shown";
    /**
     * Prefixes; the trigger or app id is appended, giving one counter per key.
     */
    private static final String LAUNCH_COUNT = "launch_count_";
    private static final String INTERSTITIAL_COUNT = "interstitial_count_";
    private static final String ANALYTICS = "googleanalytics";
    private static final String LANGUAGE = "locale";

    private static String appId;
    /**
     * stopSound stops, releases and nulls the player, so a second call does nothing.
     */
    private static MediaPlayer sound;

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setAppId(String id) {
        appId = id;
    }

    // Unlock flags: written only from purchase results.
    public static void setBasicUnlocked(Context context, boolean unlocked) {
        getPrefs(context).edit().putBoolean(BASIC_UNLOCKED, unlocked).apply();
    }

    public static void setPremiumUnlocked(Context context, boolean unlocked) {
        getPrefs(context).edit().putBoolean(PREMIUM_UNLOCKED, unlocked).apply();
    }

    public static void setPromoUnlocked(Context context, boolean unlocked) {
        getPrefs(context).edit().putBoolean(PROMO_UNLOCKED, unlocked).apply();
    }

    public static boolean isPremium(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(PREMIUM_UNLOCKED, false) || prefs.getBoolean(PROMO_UNLOCKED, false);
    }

    public static boolean isAdFree(Context context) {
        return getPrefs(context).getBoolean(BASIC_UNLOCKED, false) || isPremium(context);
    }

    // The free hour is earned by watching an ad, so it is not offered to an ad-free user.
    public static boolean isFreeOptionBlocked(Context context) {
        return isAdFree(context);
    }

    // Counts the calls for this trigger; ads show from the startCount-th call on.
    public static boolean isInterstitialEnabled(Context context, String trigger, int startCount) {
        SharedPreferences prefs = getPrefs(context);
        // Example with startCount 3: the first two calls return false, and the third and every
        // later one return true. The counter grows on every call, and a startCount of 1 or less is
        // always met.
        int count = prefs.getInt(INTERSTITIAL_COUNT + trigger, 0) + 1;
        prefs.edit().putInt(INTERSTITIAL_COUNT + trigger, count).apply();
        return count >= startCount;
    }

    public static boolean isRatingShown(Context context) {
        return getPrefs(context).getBoolean(RATING_SHOWN, false);
    }

    public static void recordAppLaunch(Context context, String id) {
        SharedPreferences prefs = getPrefs(context);
        // Reads, adds one and writes back; a new id starts from 0, so the first launch stores 1.
        prefs.edit().putInt(LAUNCH_COUNT + id, prefs.getInt(LAUNCH_COUNT + id, 0) + 1).apply();
    }

    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        // The given default applies until setAnalyticsEnabled has written a value.
        return getPrefs(context).getBoolean(ANALYTICS, defaultValue);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(ANALYTICS, enabled).apply();
    }

    public static String getLanguage(Context context) {
        // With nothing stored, the device's current language is returned but not saved.
        return getPrefs(context).getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        // commit writes synchronously, unlike the apply used by the other setters, so the value is
        // on disk when this returns.
        getPrefs(context).edit().putString(LANGUAGE, language).commit();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isNetworkEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // Network pressure comes from the weather service, for the network location.
    public static boolean isNetworkPressureAvailable(Context context) {
        return isNetworkEnabled(context) && isOnline(context);
    }

    public static void requestLocationEnabled(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openConnectionSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public static void shareApp(Activity activity, String label, String text, String link, String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, label);
        // Text and link are joined by a newline; the single address goes in as a one-element
        // array.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        activity.startActivity(Intent.createChooser(intent, label));
    }

    public static void sendFeedbackEmail(Activity activity, String brand, String shareLink, String rateLink,
                                         String alertLink, String supportLink) {
        // The supportLink argument becomes the mail address; the body lists the share, rate and
        // alert links, one per line.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportLink));
        intent.putExtra(Intent.EXTRA_SUBJECT, brand);
        intent.putExtra(Intent.EXTRA_TEXT, shareLink + "\n" + rateLink + "\n" + alertLink);
        activity.startActivity(Intent.createChooser(intent, brand));
    }

    public static void stopSound() {
        if (sound != null) {
            sound.stop();
            sound.release();
            sound = null;
        }
    }
}
