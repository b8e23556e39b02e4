/*
 * Foreground service that owns the barometer measurement pipeline and keeps one ongoing
 * notification showing the latest pressure. onCreate builds a session model and copies the current
 * network state into AppState, then creates the elevation updater, pressure sensor, barometer
 * recorder and elevation manager in that order, passing itself as their listener. Their callbacks
 * arrive here and are forwarded to whatever listeners a bound client installed through
 * setListeners after binding via LocalBinder; each forward checks for null, so events before that
 * are dropped. onDestroy releases the sensors and receiver and nulls the fields.
 */
package com.dranotia.barometer.services;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dranotia.barometer.domain.main.MainActivity;
import com.dranotia.barometer.receivers.StopServiceBroadcastReceiver;
import com.dranotia.barometersensor.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.barometer.AppPreferences;
import app.barometer.LastAltitude;
import app.barometer.PressureFormatter;
import app.barometer.ServiceProvider;
import app.data.AltitudeEstimator;
import app.data.BarometerSensor;
import app.data.DataAccess;
import app.model.Selection;
import app.util.ErrorMessages;
import state.AppState;
import elevation.BarometerManager;
import elevation.ElevationManager;
import elevation.ElevationUpdater;
import elevation.PressureSensor;
import listeners.ElevationListener;
import listeners.SeaLevelListener;
import listeners.WeatherListener;
import listeners.ServiceListener;
import listeners.StateListener;
import listeners.SensorListener;
import listeners.DisplayListener;
import listeners.ErrorListener;

import androidx.core.app.NotificationCompat;

import tracking.AltitudeModel;
import tracking.ElevationFilter;

import network.ConnectivityReceiver;
import network.ConnectivityReceiver.ConnectivityListener;

import tasks.Scheduler;

import config.AccuracyLevel;
import source.ElevationSource;
import config.SensorSpeed;
import config.SmoothingLevel;
import config.UpdateInterval;

import location.LocationResolver;

import weather.WeatherReading;
import model.NmeaFix;
import weather.WeatherData;

import pressure.AltitudeMode;
import pressure.PressureSource;

// Foreground service

public class BarometerService extends Service implements ServiceListener, ElevationListener, SeaLevelListener, WeatherListener, ConnectivityListener, StateListener, SensorListener, DisplayListener, ErrorListener {

    /**
     * One id shared by startForeground, the plain notify in onStartCommand and updateNotification,
     * so each call replaces the same ongoing notification instead of adding another.
     */
    private final int notificationId = 204;
    /**
     * Must match the action StopServiceBroadcastReceiver compares against, or the notification's
     * close button has no effect.
     */
    private final String stopServiceAction = "com.examobile.barometersensor.STOP_SERVICE";

    private ElevationUpdater sensorHelper;
    private AltitudeModel sessionLogger;
    private PressureSensor pressureSensor;
    private ElevationManager gpsTracker;
    private BarometerManager pressureRecorder;
    private ServiceListener serviceListener;
    private ElevationListener pressureListener;
    private StateListener stateListener;
    private SensorListener sensorListener;
    private DisplayListener displayListener;
    private ErrorListener messageListener;
    private WeatherListener dataListener;
    private SeaLevelListener recordListener;
    private ConnectivityListener connectivityListener;
    private ConnectivityReceiver connectivityReceiver;
    private Scheduler lifecycleListener;
    /**
     * Returned from onBind; a client in the same process casts it to LocalBinder and calls
     * getService to reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set true by onBind and onRebind, false by onUnbind.
     */
    private boolean bound;

    /**
     * Low-importance channel for the ongoing measuring notification; it is re-created on every
     * notification build, which for an existing id does not add a second channel.
     */
    public static String channelId = "barometer_channel" ;
    /**
     * High-importance channel used only for the notice posted when a foreground start is refused.
     */
    public static String channelIdV2 = "barometer_channel_02" ;
    /**
     * Static so the five-minute throttle on refusal notices spans service instances in the same
     * process; it starts at zero, so the first refusal is always reported.
     */
    public static long lastForegroundFailureTime;

    /**
     * Walks the running-service list from ActivityManager and returns true on the first class-name
     * match; returns false when the context or manager is null or nothing matches. onStartCommand
     * uses it to choose between a plain notify and startForeground.
     */
    public boolean isServiceRunning(Context context) {
        if(context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (BarometerService.class.getName().equals(service.getClass().getName())) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        bound = true;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return true;
    }

    public class LocalBinder extends Binder {

        public BarometerService getService() {
            return BarometerService.this;
        }
    }

    /**
     * Replaces all downstream listeners in one call; any argument may be null because every
     * forwarding callback checks its field first, so passing null silences that kind of event. The
     * scheduler passed last is disconnected in onDestroy.
     */
    public void setListeners(ServiceListener serviceListener,
                             ElevationListener pressureListener,
                             StateListener stateListener,
                             SensorListener sensorListener,
                             DisplayListener displayListener,
                             ErrorListener messageListener,
                             WeatherListener dataListener,
                             SeaLevelListener recordListener,
                             ConnectivityListener connectivityListener,
                             Scheduler lifecycleListener) {
        this.serviceListener = serviceListener;
        this.pressureListener = pressureListener;
        this.stateListener = stateListener;
        this.sensorListener = sensorListener;
        this.displayListener = displayListener;
        this.messageListener = messageListener;
        this.dataListener = dataListener;
        this.recordListener = recordListener;
        this.connectivityListener = connectivityListener;
        this.lifecycleListener = lifecycleListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The session model must exist before the sensor objects that receive it,
        // initPressureRecorder reads pressureSensor, and initGpsTracking takes pressureRecorder,
        // so these calls only work in this order.
        startSession(System.currentTimeMillis());
        checkNetworkState();
        initSensorHelper();
        initPressureSensor();
        initPressureRecorder();
        initGpsTracking();

        // Runs after registerSensor so the shared sensor singleton listens exactly when the
        // recorder reports it is recording.
        BarometerSensor.getInstance(this).setListening(isPressureRecording());
    }

    /**
     * Rebuilds the notification on every start command; the incoming intent is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Launcher-style intent, so tapping the notification reopens MainActivity;
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent closeIntent = new Intent(this, StopServiceBroadcastReceiver.class);
        closeIntent.setAction(stopServiceAction);
        // Request code 0 here and notificationId + 1510 in updateNotification give two separate
        // close PendingIntents with the same target.
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder;

        // Notification channels exist only from Android O; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationChannel = getString(R.string.app_name);
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, notificationChannel, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // Priority 2 is the maximum level for pre-O devices, and setOngoing keeps the user from
        // swiping the notification away.
        notificationBuilder
                .setPriority(2)
                .addAction(R.drawable.ic_close, getString(R.string.close), pendingCloseIntent)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.measuring))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        // When the running check passes, the notification is only re-posted under the same id;
        // otherwise the service is promoted to the foreground.
        if (isServiceRunning(this)) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            // start foreground service guard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S a start from the background can throw; catching it keeps the
                // service alive in the background instead of crashing.
                try {
                    startForeground(notificationId, notificationBuilder.build());
                } catch (ForegroundServiceStartNotAllowedException e) {
                    // Throttles reports to one per 300000 ms (five minutes): a refusal at t = 0 is
                    // reported, one at t = 200000 is silent, and one at t = 400000 is reported
                    // again.
                    if (System.currentTimeMillis() - lastForegroundFailureTime > 300000L) {
                        // Id 388 keeps this notice separate from the ongoing notification under
                        // 204.
                        notificationManager.notify(388, createNotification(this));
                        Bundle bundle = new Bundle();
                        // The exception message becomes the item id of the analytics event, so
                        // different refusal messages can be told apart.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ErrorMessages.getMessage(e));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "startForeground");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ForegroundServiceStartNotAllowedException");
                        bundle.putLong("value", 1);
                        FirebaseAnalytics.getInstance(this)
                                .logEvent("foreground_service_exception", bundle);
                        lastForegroundFailureTime = System.currentTimeMillis();
                        Log.e("ForegroundService", "Throwing: ForegroundServiceStartNotAllowedException");
                    }
                }
            } else {
                startForeground(notificationId, notificationBuilder.build());
            }
        }
        // START_STICKY asks the system to re-create the service after it is killed.
        return START_STICKY;
    }

    /**
     * Builds the high-priority notice shown when startForeground is refused.
     */
    private Notification createNotification(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Using the current time as the action makes this Intent differ from the ACTION_MAIN one,
        // so it gets its own PendingIntent even though both use request code 1.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists only from Android M, so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationChannel = getString(R.string.notification_title);
            NotificationChannel mChannel =
                    new NotificationChannel(channelIdV2, notificationChannel, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(context, channelIdV2);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // The two strings are joined by a blank line; BigTextStyle shows the whole text when the
        // notification is expanded.
        String description = context.getString(R.string.notification_description)
                + "\n\n"
                + context.getString(R.string.notification_description_2);
        notificationBuilder
                .setPriority(1)
                .setContentTitle(context.getString(R.string.notification_title))
                .setTicker(context.getString(R.string.notification_title))
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(description));

        return notificationBuilder.build();
    }

    /**
     * The id is derived from the start time; for example 1234 gives "session_id_1234".
     */
    private void startSession(long sessionId) {
        String id = "session_id_" + sessionId;
        sessionLogger = new AltitudeModel();
        sessionLogger.setSessionId(id);
    }

    private void initSensorHelper() {
        sensorHelper = new ElevationUpdater(this);
    }

    private void initPressureSensor() {
        // Fast sampling, normal smoothing and accuracy and a ten-minute update interval; the
        // service fills all six trailing listener slots itself.
        pressureSensor = new PressureSensor(
                this,
                sessionLogger,
                sensorHelper,
                SensorSpeed.FAST,
                SmoothingLevel.NORMAL,
                AccuracyLevel.NORMAL,
                UpdateInterval.EVERY_TEN_MINUTES,
                this,
                this,
                this,
                this,
                this,
                this);
    }

    private void initGpsTracking() {
        gpsTracker = new ElevationManager(
                this,
                pressureRecorder,
                sessionLogger,
                sensorHelper,
                this,
                this,
                this);
        // The location, elevation and weather filters use a 30 * 60 * 1000 = 1800000 ms window
        // with limit 300; the network filter uses 60000 ms with limit 30.
        double maxElevationDelta = 300;
        gpsTracker.setLocationFilter(new ElevationFilter(30 * 60 * 1000, maxElevationDelta));
        gpsTracker.setElevationFilter(new ElevationFilter(30 * 60 * 1000, maxElevationDelta));
        gpsTracker.setWeatherFilter(new ElevationFilter(30 * 60 * 1000, maxElevationDelta));
        gpsTracker.setNetworkFilter(new ElevationFilter(60 * 1000, 30));
        gpsTracker.setElevationSource(ServiceProvider.getManager(this));

        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setListener(this);
        // Listens for the legacy connectivity-change broadcast, which ends up in onConnected,
        // onDisconnected and onConnectionChanged; it is unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void initPressureRecorder() {
        boolean startSensor = false;
        // If the pressure sensor is already running at creation, global app state is activated
        // before the recorder exists.
        if (pressureSensor.isRunning()) {
            startSensor = true;
        }

        if (startSensor) {
            AppState.getInstance().activate();
        }

        pressureRecorder = new BarometerManager(
                this,
                sessionLogger,
                sensorHelper,
                this,
                this,
                false);

        // 10000 ms, ten seconds, is used for both pressure and altitude sampling; the intervals
        // are set before registerSensor so the sensor starts with them.
        long sampleInterval = 10000L;
        pressureRecorder.setPressureInterval(new BarometerManager.SampleInterval(sampleInterval));
        pressureRecorder.setAltitudeInterval(new BarometerManager.SampleInterval(sampleInterval));
        pressureRecorder.registerSensor();
    }

    /**
     * Null-safe, so it reports false after onDestroy has nulled the sensor.
     */
    public boolean isPressureSensing() {
        return pressureSensor != null && pressureSensor.isRunning();
    }

    /**
     * Null-safe like isPressureSensing; onCreate reads this right after the recorder is created.
     */
    public boolean isPressureRecording() {
        return pressureRecorder != null && pressureRecorder.isRecording();
    }

    public void refreshPressureSensor() {
        if (pressureSensor != null) {
            pressureSensor.refresh();
        }
    }

    public ElevationManager getGpsTracker() {
        return gpsTracker;
    }

    @Override
    public void updateGpsAltitude(float elevationMeters) {
        if (pressureListener != null) {
            pressureListener.updateGpsAltitude(elevationMeters);
        }
    }

    @Override
    public void updateLocationServicesAltitude(double altitude) {
        if (pressureListener != null) {
            pressureListener.updateLocationServicesAltitude(altitude);
        }
    }

    @Override
    public void onElevationDeltaChanged(float meters) {
        if (pressureListener != null) {
            pressureListener.onElevationDeltaChanged(meters);
        }
    }

    @Override
    public void onPressureElevationChanged(double altitude, boolean seaLevelKnown) {
        if (pressureListener != null) {
            pressureListener.onPressureElevationChanged(altitude, seaLevelKnown);
        }
    }

    /**
     * The combined and corrected altitude callbacks are not forwarded to any listener.
     */
    @Override
    public void updateCombinedAltitude(float elevationMeters) {}

    @Override
    public void onAltitudeCorrected(float elevationMeters) {}

    @Override
    public void onMeasurementStarted() {
        if (stateListener != null) {
            stateListener.onMeasurementStarted();
        }
    }

    @Override
    public void onMeasurementStopped() {
        if (stateListener != null) {
            stateListener.onMeasurementStopped();
        }
    }

    /**
     * Refreshes the sensor first, catching a NullPointerException from inside refresh, and then
     * forwards the request to the state listener.
     */
    @Override
    public void onRefreshRequested() {
        if (pressureSensor != null) {
            try {
                pressureSensor.refresh();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (stateListener != null) {
            stateListener.onRefreshRequested();
        }
    }

    @Override
    public void onMeasurementReset() {
        if ( stateListener != null) {
            stateListener.onMeasurementReset();
        }
    }

    /**
     * Errors go both to the message listener and into the session log, so they are recorded even
     * when no client is bound.
     */
    @Override
    public void onError(String message) {
        if (messageListener != null) {
            messageListener.onError(message);
        }
        if ( sessionLogger != null) {
            sessionLogger.addError(message);
        }
    }

    @Override
    public void onLocationName(String name) {}

    @Override
    public void onConnected() {
        if (connectivityListener != null) {
            connectivityListener.onConnected();
        }
    }

    @Override
    public void onLocationResolverFailed() {
        if (sensorListener != null) {
            sensorListener.onLocationResolverFailed();
        }
    }

    @Override
    public void onDisconnected() {
        if (connectivityListener != null) {
            connectivityListener.onDisconnected();
        }
    }

    @Override
    public void onConnectionChanged() {
        if (connectivityListener != null) {
            connectivityListener.onConnectionChanged();
        }
    }

    @Override
    public void onLocationResolverReady(LocationResolver resolver) {
        if (sensorListener != null) {
            sensorListener.onLocationResolverReady(resolver);
        }
    }

    @Override
    public void onGpsStatusChanged() {
        if (gpsTracker != null  && serviceListener != null) {
            serviceListener.onGpsStatusChanged();
        }
    }

    /**
     * Signal changes are forwarded through the same onGpsStatusChanged callback as status changes.
     */
    @Override
    public void onGpsSignalChanged() {
        if (gpsTracker != null  && serviceListener != null) {
            serviceListener.onGpsStatusChanged();
        }
    }

    @Override
    public void onLastKnownLocation(Location location) { }

    @Override
    public void onNmeaFixReceived(NmeaFix nmeaFix) {
        // A fix is forwarded only while the tracker exists and the fix is non-null.
        if (gpsTracker != null && nmeaFix != null && serviceListener != null) {
            serviceListener.onNmeaFixReceived(nmeaFix);
        }
    }

    @Override
    public void onWeatherChanged(WeatherReading oldStatus, WeatherReading newStatus, float accuracy) {

    }

    @Override
    public void onWeatherChanged(WeatherData weather) {
        if (sessionLogger != null) {
            sessionLogger.setWeather(weather);
        }
        if (dataListener != null) {
            dataListener.onWeatherChanged(weather);
        }
    }

    /**
     * The tracker gets the location first and the bound listener second; after onDestroy nulls the
     * tracker, locations are dropped entirely.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (gpsTracker != null) {
            gpsTracker.onLocationChanged(location);
            if (serviceListener != null) {
                serviceListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onPressureChanged(double pressure, ElevationSource type) {
        Log.d("BarometerSensor", "on pressure changed, pressure: " + pressure + ", pressure type: " + type);
        // Readings below 1 are replaced by 1000; other readings are rounded half-up to one
        // decimal, so 1013.25 becomes 1013.3 and 0.4 becomes 1000.
        if (pressure < 1) {
            pressure = 1000;
        } else {
            pressure = new BigDecimal(pressure).setScale(1, RoundingMode.HALF_UP).doubleValue();
        }
        if (sessionLogger != null) {
            // The session model keeps local sensor pressure and network pressure in separate
            // fields, chosen by source type.
            if (type == ElevationSource.BAROMETER_LOCAL) {
                sessionLogger.setLocalPressure(pressure);
            } else {
                sessionLogger.setNetworkPressure(pressure);
            }
        }
        if (recordListener != null) {
            if (type == ElevationSource.BAROMETER_LOCAL) {
                recordListener.onPressureChanged(pressure, type);
            } else {
                recordListener.onPressureChanged(pressure, type);
            }
        }
        // The notification text is rebuilt on every reading, from either source.
        updateNotification();

        // Only readings from the local barometer reach LastAltitude and the altitude estimator,
        // which receives them as station-level sensor pressure.
        if (type == ElevationSource.BAROMETER_LOCAL) {
            LastAltitude.getInstance().setAltitude(pressure);
            AltitudeEstimator.getInstance(getApplicationContext()).onPressureReading(  PressureSource.Sensor, AltitudeMode.STATION, pressure);
        }
    }

    /**
     * Tears down in this order: the scheduler disconnects, the session model is cleared and its
     * flags are turned off, app state is reset, then the receiver, sensor and recorder are
     * released. It relies on onCreate having set every field.
     */
    @Override
    public void onDestroy() {
        if (lifecycleListener != null) {
            lifecycleListener.disconnect();
        }
        super.onDestroy();
        sessionLogger.clear();
        sessionLogger.setRecording(false);
        sessionLogger.setTracking(false);

        AppState.getInstance().reset();

        try {
            // Wrapped in a try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pressureSensor.stop();
        pressureSensor.release();
        pressureRecorder.unregisterSensor();

        // Nulling these makes isPressureSensing and isPressureRecording return false and stops the
        // callbacks that check gpsTracker from forwarding.
        pressureSensor = null;
        gpsTracker = null;
        pressureRecorder = null;
        sensorHelper = null;
    }

    /**
     * Builds the same ongoing notification as onStartCommand, but with the latest pressure as its
     * text.
     */
    private void updateNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent closeIntent = new Intent(this, StopServiceBroadcastReceiver.class);
        closeIntent.setAction(stopServiceAction);
        // Request code notificationId + 1510 = 1714.
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, notificationId + 1510, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationChannel = getString(R.string.app_name);
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, notificationChannel, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        final Selection weatherStationReading = DataAccess.getInstance().getNetworkReading();
        final Selection barometerReading = DataAccess.getInstance().getBarometerReading();

        String altitudeString = "";

        // With the sensor as the pressure source, the barometer reading is shown, converted to sea
        // level when that type is chosen. Otherwise the network reading is shown as stored. A
        // missing reading leaves the string empty, and the notification then shows the measuring
        // text.
        if (AppPreferences.getPressureSource(this) == PressureSource.Sensor) {
            if (barometerReading != null) {
                if (AppPreferences.getPressureType(this) == AltitudeMode.SEA_LEVEL) {
                    altitudeString = "" + PressureFormatter.format(adjustPressure(barometerReading.pressure), this).toString();
                } else {
                    altitudeString = "" + PressureFormatter.format(barometerReading.pressure, this).toString();
                }
            }
        } else {
            if (weatherStationReading != null) {
                altitudeString = "" + PressureFormatter.format(weatherStationReading.pressure, this).toString();
            }
        }

        notificationBuilder
                .setPriority(2)
                .addAction(R.drawable.ic_close, getString(R.string.close), pendingCloseIntent)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(altitudeString.length() == 0 ? getString(R.string.measuring) : altitudeString)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * For sea-level mode the pressure is converted using the latest temperature, or 15 when there
     * is no data or the temperature is -999 or lower, and the average altitude, or 0 when it is
     * -999 or lower. Either branch rounds half-up to one decimal.
     */
    private double adjustPressure(double pressure) {
        if (AppPreferences.getPressureType(this) == AltitudeMode.SEA_LEVEL) {
            return BigDecimal.valueOf(BarometerSensor.convertToSeaLevel(pressure, DataAccess.getInstance().getLatestData() != null && DataAccess.getInstance().getLatestData().getTemperature() > -999 ? DataAccess.getInstance().getLatestData().getTemperature() : 15, DataAccess.getInstance().getAverageAltitude() > -999 ? DataAccess.getInstance().getAverageAltitude() : 0)).setScale(1, RoundingMode.HALF_UP).doubleValue();
        } else {
            return BigDecimal.valueOf(pressure).setScale(1, RoundingMode.HALF_UP).doubleValue();
        }
    }

    /**
     * Sets the initial Wi-Fi and mobile flags in AppState from the connectivity manager's
     * per-network info, before the connectivity receiver is registered.
     */
    private void checkNetworkState() {
        AppState appState = AppState.getInstance();

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Wi-Fi "enabled" comes from the Wi-Fi radio state, while "connected" comes from
                // the network info.
                boolean wifiEnabled = wifiManager.isWifiEnabled();
                boolean connected = ni.isConnected();
                appState.getNetworkState().getWifi().setEnabled(wifiEnabled);
                appState.getNetworkState().getWifi().setConnected(connected);
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                // Mobile data counts as enabled unless the network is DISCONNECTED and its reason
                // is null or "dataDisabled". For example, DISCONNECTED with reason "dataDisabled"
                // gives false, and DISCONNECTED with any other non-null reason gives true.
                boolean dataEnabled = ni.getState() != NetworkInfo.State.DISCONNECTED || (ni.getReason() != null && !ni.getReason().equals("dataDisabled"));
                boolean connected = ni.isConnected();
                appState.getNetworkState().getMobile().setEnabled(dataEnabled);
                appState.getNetworkState().getMobile().setConnected(connected);
            }
        }
    }
}
