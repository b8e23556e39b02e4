/*
 * The launcher activity. onCreate sets up the toolbar and drawer button, shows the last remembered
 * screen on a fresh start, registers a receiver for three app-internal actions, and starts and
 * binds the measuring service with the DataAccess singleton as the connection. onDestroy undoes
 * the receiver and the binding. It stops the service only when the activity is finishing and
 * background work is off. The side menu adds five items, using their ids as keys, to the base
 * activity's items, and handleMenuAction dispatches on those ids before passing every id on to the
 * base class.
 */
package com.dranotia.barometer.domain.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.dranotia.barometer.activities.HistoryActivity;
import com.dranotia.barometer.activities.PremiumActivity;
import com.dranotia.barometer.activities.SettingsActivity;
import com.dranotia.barometer.services.BarometerService;
import com.dranotia.barometersensor.R;

import altimeter.AltimeterFragment;
import app.barometer.AppPreferences;
import app.barometer.presenter.BarometerFragment;
import app.base.BaseActivity;
import app.data.DataAccess;
import sidemenu.SideMenuItem;

/**
 * The launcher: starts and binds the measuring service, hosts the barometer and altimeter screens
 * and opens the other screens from the side menu.
 */
public class MainActivity extends BaseActivity {
    /**
     * Side-menu ids used as SparseArray keys; the barometer and altimeter ids also serve as the
     * screen value remembered between launches.
     */
    private static final int MENU_BAROMETER = 0;
    private static final int MENU_ALTIMETER = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_PREMIUM = 4;
    // the base activity's more-apps and share items, which it leaves to the app
    private static final int MENU_MORE_APPS = 1000;
    private static final int MENU_SHARE = 1400;

    /**
     * These actions come in through a receiver registered as not exported, so only broadcasts sent
     * from within this app reach it.
     */
    private static final String CLOSE_ACTION = "com.examobile.barometersensor.CLOSE_ACTIVITY";
    private static final String GPS_PERMISSION_ACTION = "com.dranotia.skitracker.REQUEST_GPS_PERMISSION";
    private static final String GPS_SETTINGS_ACTION = "com.dranotia.skitracker.ADJUST_GPS_SETTINGS";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this activity finishes; onDestroy then decides from the preference whether the
            // service stops too.
            if (CLOSE_ACTION.equals(intent.getAction())) {
                finish();
            } else if (GPS_PERMISSION_ACTION.equals(intent.getAction())) {
                // Asks for fine and coarse location with request code 1.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else if (GPS_SETTINGS_ACTION.equals(intent.getAction()) && DataAccess.gpsSettings != null) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    };

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle bundle) {
        // super.onCreate is not called directly, hence the MissingSuperCall suppression; the base
        // class's initActivityWithFeatures runs first, before any view is set, with its arguments
        // passed as given.
        super.initActivityWithFeatures(bundle, 1909, 0, 0);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(GravityCompat.START);
            }
        });
        // Only on a fresh create; after recreation the fragment manager restores the fragment that
        // was showing.
        if (bundle == null) {
            showScreen(AppPreferences.getLastFragment(this));
        }

        IntentFilter filter = new IntentFilter(CLOSE_ACTION);
        filter.addAction(GPS_PERMISSION_ACTION);
        filter.addAction(GPS_SETTINGS_ACTION);
        // Registered here and unregistered in onDestroy, so broadcasts arrive while the activity
        // is in the background too.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent service = new Intent(this, BarometerService.class);
        // Started as well as bound, so the service can outlive the binding once onDestroy unbinds.
        ContextCompat.startForegroundService(this, service);
        bindService(service, DataAccess.getInstance(), BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unbindService(DataAccess.getInstance());
        // A configuration change destroys without finishing, so the service keeps running then.
        // The "work_in_background" preference defaults to false, which means stop.
        if (isFinishing() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("work_in_background", false)) {
            stopService(new Intent(this, BarometerService.class));
        }
        super.onDestroy();
    }

    /** Leaving the app from its main screen takes a second back press. */
    @Override
    protected boolean shouldConfirmExit() {
        return true;
    }

    private void showScreen(int screen) {
        // Any value other than the altimeter id, an unknown stored value included, shows the
        // barometer.
        Fragment fragment = screen == MENU_ALTIMETER ? new AltimeterFragment() : new BarometerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment).commit();
        setTitle(screen == MENU_ALTIMETER ? R.string.menu_altimeter : R.string.menu_barometer);
        // Stored for the next fresh start, which reads it back in onCreate.
        AppPreferences.setLastFragment(this, screen);
    }

    @Override
    protected SparseArray<SideMenuItem> createMenuItems() {
        // The base class's items are kept, and these five are added under keys 0 to 4.
        SparseArray<SideMenuItem> items = super.createMenuItems();
        items.put(MENU_BAROMETER, createMenuItem(R.drawable.ic_menu_barometer, R.string.menu_barometer));
        items.put(MENU_ALTIMETER, createMenuItem(R.drawable.ic_menu_altimeter, R.string.menu_altimeter));
        items.put(MENU_HISTORY, createMenuItem(R.drawable.ic_menu_history, R.string.menu_history));
        items.put(MENU_SETTINGS, createMenuItem(R.drawable.ic_menu_settings, R.string.menu_settings));
        items.put(MENU_PREMIUM, createMenuItem(R.drawable.ic_menu_premium, R.string.menu_premium));
        return items;
    }

    @Override
    protected void handleMenuAction(int id) {
        if (id == MENU_BAROMETER || id == MENU_ALTIMETER) {
            showScreen(id);
        } else if (id == MENU_HISTORY) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == MENU_PREMIUM) {
            startActivity(new Intent(this, PremiumActivity.class));
        } else if (id == MENU_MORE_APPS) {
            openMoreApps();
        } else if (id == MENU_SHARE) {
            shareApp();
        }
        // Called for every id, handled ones included, after the dispatch above.
        super.handleMenuAction(id);
    }
}
