/*
 * Checks whether battery-related system settings screens can be opened on this device, whether the
 * app is exempt from battery optimization, and whether the device is in power-save mode. It also
 * opens those screens when an activity resolves them. Every availability check asks
 * PackageManager.resolveActivity with MATCH_DEFAULT_ONLY, and shouldShowBatteryPrompt combines
 * these checks into one decision.
 */
package app.barometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

@SuppressWarnings("ConstantConditions")
public class BatteryOptimizationHelper {
  /**
   * The target activity class is picked from SDK_INT once, when the class is loaded: level 28 and
   * above uses the first name, and lower levels use the second.
   */
  public  static final Intent huaweiStartupIntent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", Build.VERSION.SDK_INT >= 28 ? "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" : "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
  public  static final Intent huaweiProtectIntent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
  private static final Intent[] huaweiIntents = new Intent[] { huaweiStartupIntent, huaweiProtectIntent };

  /**
   * Below API 23 this returns false without querying PackageManager.
   */
  public static boolean isBatteryOptimizationSettingAvailable(Context context) {
    boolean result = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      PackageManager packageManager = context.getPackageManager();
      ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      result = (resolveInfo != null);
    }
    return result;
  }

  public static boolean isBatterySaverSettingAvailable(Context context) {
    Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    PackageManager packageManager = context.getPackageManager();
    ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return resolveInfo != null;
  }

  /**
   * Returns true as soon as either intent in huaweiIntents resolves, trying the startup intent
   * first.
   */
  public static boolean isHuaweiSettingAvailable(Context context) {
    for (Intent intent : huaweiIntents) {
      if (isIntentResolvable(context, intent))
        return true;
    }
    return false;
  }

  public static boolean isIntentResolvable(Context context, Intent intent) {
    PackageManager packageManager = context.getPackageManager();
    ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return resolveInfo != null;
  }

  /**
   * Returns false when PowerManager is unavailable or the API is below 23, where the exemption
   * query does not exist.
   */
  public static boolean isIgnoringBatteryOptimizations(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    String packageName = context.getPackageName();
    return (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isIgnoringBatteryOptimizations(packageName));
  }

  public static boolean isPowerSaveMode(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode();
  }

  /**
   * Example: on API 23 or later, a resolvable optimization screen with no exemption gives true. An
   * exempt app still gets true if one of the huaweiIntents resolves.
   */
  public static boolean shouldShowBatteryPrompt(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && ((isBatteryOptimizationSettingAvailable(context) && !isIgnoringBatteryOptimizations(context)) || isHuaweiSettingAvailable(context));
  }

  /**
   * Opens the general optimization list screen only when it resolves, so no
   * ActivityNotFoundException is thrown on devices that lack it.
   */
  public static boolean requestIgnoreBatteryOptimizations(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      PackageManager packageManager = context.getPackageManager();
      ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (resolveInfo != null)
        context.startActivity(intent);
    }
    return false;
  }

  public static boolean openBatterySaverSettings(Context context) {
    if (isBatterySaverSettingAvailable(context)) {
      context.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
      return true;
    }
    return false;
  }

  public static boolean shouldShowBatteryWarning(Context context) {
    return shouldShowBatteryPrompt(context);
  }

  /**
   * Does nothing when no activity matches the intent.
   */
  public static void startActivityIfResolvable(Context context, Intent intent) {
    if (isIntentResolvable(context, intent))
      context.startActivity(intent);
  }
}
