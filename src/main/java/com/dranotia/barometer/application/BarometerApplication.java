/*
 * Sets the app locale at startup from the language string that LocationUtils returns, and applies
 * it again to each new configuration so system changes don't undo it.
 */
package com.dranotia.barometer.application;

import android.content.res.Configuration;

import applib.BaseApplication;

import java.util.Locale;

import common.LocationUtils;

import support.LocaleHelper;

public class BarometerApplication extends BaseApplication {
    @Override
    public void setupLocale() {
        Locale appLocale = new Locale(LocationUtils.getLanguage(this));
        LocaleHelper.setLocale(appLocale);
        LocaleHelper.updateLocale(this, getBaseContext().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass update so the app locale is written into the new
        // configuration.
        LocaleHelper.updateLocale(this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupLocale();
    }
}
