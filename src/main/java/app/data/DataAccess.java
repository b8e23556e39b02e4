/*
 * Connects a bound BarometerService to the display-side singletons by implementing the listener
 * roles the service accepts. Per-source altitudes for the Sensor, Network, GPS and
 * LocationServices slots each pass through an update method. That method checks the source's
 * preferences, records the value and status, and calls updateCombinedAltitude, which averages the
 * filled slots. Pressure readings are also passed on directly, and local barometer readings start,
 * at most once a minute, a worker thread that turns pressure into altitude using fetched weather
 * data or the standard atmosphere. refreshSource replays the remembered inputs so the current
 * preferences are applied again.
 */
package app.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.dranotia.barometer.services.BarometerService;

import listeners.DisplayListener;
import listeners.ElevationListener;
import listeners.ErrorListener;
import listeners.SensorListener;
import listeners.ServiceListener;
import listeners.SeaLevelListener;
import listeners.StateListener;
import listeners.WeatherListener;

import location.LocationResolver;

import app.model.Selection;

import network.ConnectivityReceiver.ConnectivityListener;
import tasks.Scheduler;

import source.ElevationSource;

import receivers.AltitudeConfigReceiver;

import network.ElevationService;
import network.WeatherConditionsService;

import app.barometer.AppPreferences;

import sources.SourceList;

import state.AppState;

import pressure.AltitudeMode;
import pressure.PressureSource;
import model.SensorStatus;
import model.TrendPeriod;
import types.WeatherSource;

import model.NmeaFix;
import weather.WeatherData;
import weather.WeatherReading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Single receiver for every BarometerService barometerSensor. It keeps one slot per TrendPeriod and
 * forwards updates to BarometerSensor, SensorDataCache and AltitudeEstimator. Those three stay
 * null until onServiceConnected, so each forward checks for null first.
 */
public class DataAccess implements ServiceConnection, ErrorListener, ElevationListener, ServiceListener, WeatherListener, SourceList.RefreshListener, DisplayListener, SeaLevelListener, StateListener, SensorListener, Scheduler, ConnectivityListener {

	/**
	 * Set just before the ADJUST_GPS_SETTINGS broadcast is sent, so code reacting to that
	 * broadcast finds it filled.
	 */
	public static LocationResolver gpsSettings;

	private static DataAccess instance = null;
	private final AppState appState = AppState.getInstance();
	private BarometerSensor barometerSensor = null;
	private SensorDataCache sourceListener = null;
	private AltitudeEstimator altitudeEstimator = null;
	private BarometerService service;
	private AltitudeConfigReceiver receiver;
	private Location location = null;
	private WeatherData latestData = null;
	private Selection networkReading = null;
	private Selection barometerReading = null;
	private long lastAltitudeTime = 0;
	/**
	 * Both start at -9998, which keeps fetchWeatherData from fetching until updateCombinedAltitude
	 * has stored a real average.
	 */
	private float averageAltitude = -9998.0F;
	private float lastAltitude = -9998.0F;
	private String message;
	private boolean gpsActive = false;
	/**
	 * Indexed by TrendPeriod ordinal. altitudes holds only the values that count toward the
	 * average, while lastAltitudes keeps the last raw input per source, even for a disabled one,
	 * so refreshSource can replay it.
	 */
	private final ArrayList<Double> altitudes = new ArrayList<>(Collections.nCopies(5, BarometerSensor.unsetValue));
	private final ArrayList<Double> lastAltitudes = new ArrayList<>(Collections.nCopies(5, BarometerSensor.unsetValue));
	/**
	 * Status last recorded per source; refreshSource replays it for Network and Sensor.
	 */
	private final ArrayList<SensorStatus> statuses = new ArrayList<>(Collections.nCopies(5, SensorStatus.CONNECTING));
	private static final String userAgent = String.format(Locale.US, "Mozilla/5.0 (Linux; Android %s; %s Build/%s; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/68.0.3440.91 Mobile Safari/537.36", Build.VERSION.RELEASE, Build.MODEL, Build.ID);

	private DataAccess() {
	}

	/**
	 * The instance holds no service or Context until onServiceConnected runs.
	 */
	public static DataAccess getInstance() {
		if (instance == null) {
			instance = new DataAccess();
		}
		return instance;
	}

	/**
	 * Returns a weather-based altitude with AVAILABLE when weather data was fetched, otherwise the
	 * standard-atmosphere altitude with LIMITED. Fetched data also goes to altitudeEstimator, so
	 * its sea-level correction uses the same temperature.
	 */
	private Pair<Double, SensorStatus> estimateAltitude(final double pressure, final WeatherSource provider) {
		final WeatherData data = service != null && provider != null ? fetchWeatherData(service.getApplicationContext(), provider) : null;
		if (data != null && altitudeEstimator != null) {
			altitudeEstimator.setWeatherData(data);
		}
		return data != null ? new Pair<>(altitudeFromStation(data, pressure), SensorStatus.AVAILABLE) : new Pair<>(altitudeFromStandardPressure(pressure), SensorStatus.LIMITED);
	}

	// barometric formula against the standard atmosphere
	private double altitudeFromStandardPressure(final double pressure) {
		// Example: 900 hPa gives (1013.25/900)^0.1903 ≈ 1.02281; 0.02281 times 288.15 is ≈ 6.573,
		// and divided by 0.0065 that is ≈ 1011 m. 1013.25 hPa gives 0 m.
		return (288.15 * (Math.pow(1013.25 / pressure, 0.19029495718363465) - 1)) / 0.0065;
	}

	// barometric formula against the reference pressure and temperature of the weather data
	private double altitudeFromStation(WeatherData data, final double pressure) {
		double referencePressure = data.getPressure();
		double temperature = data.getTemperature();
		// With a reference of 1013.25 hPa and 15 °C this equals altitudeFromStandardPressure,
		// since 15 + 273.15 is 288.15. A warmer reference scales the result up in proportion to
		// absolute temperature.
		return (Math.pow(referencePressure / pressure, 0.19029495718363465) - 1.0) * (temperature + 273.15) / 0.0065;
	}

	/**
	 * Used by refreshSource; the callee's double parameter widens the Float again, so replayed
	 * values pass through float precision.
	 */
	private Float toNullableFloat(Double value) {
		return value == null ? null : value.floatValue();
	}

	private WeatherData fetchWeatherData(Context context, WeatherSource provider) {
		WeatherData data = null;
		// A NaN average also fails this comparison, so no fetch happens while no slot is filled.
		// The service lookups run on the calling thread, which in the shown code is the worker
		// started by onPressureChanged.
		if (location != null && averageAltitude > -9998.0F && context != null && provider != null) {
			switch (provider) {
				case Aviation:
					data = ElevationService.getWeather(WebSettings.getDefaultUserAgent(context), location.getLatitude(), location.getLongitude());
					break;
				case METNorway:
					// Only the METNorway lookup also receives the current average altitude.
					data = WeatherConditionsService.getWeather(WebSettings.getDefaultUserAgent(context), location.getLatitude(), location.getLongitude(), averageAltitude);
					break;
				default:
					break;
			}
		}
		return data;
	}


	/**
	 * Runs on a worker thread started by onPressureChanged. The Aviation result goes to the
	 * Network slot and the METNorway result to the Sensor slot. Results at or below -9998 are
	 * dropped.
	 */
	private void updateAltitudesFromPressure(final double pressure) {
		final Pair<Double, SensorStatus> aviationAltitude = estimateAltitude(pressure, WeatherSource.Aviation);
		// The two estimates fetch weather independently, so one can come back AVAILABLE and the
		// other LIMITED.
		final Pair<Double, SensorStatus> metNorwayAltitude = estimateAltitude(pressure, WeatherSource.METNorway);
		Log.d("DataAccess", "onPressureChanged: QTAS: aviationAltitude: " + aviationAltitude + " metNorwayAltitude: " + metNorwayAltitude);
		if (aviationAltitude.first > -9998.0D) {
			updateNetworkAltitude(aviationAltitude.first, aviationAltitude.second);
		}
		if (metNorwayAltitude.first > -9998.0D) {
			updateSensorAltitude(metNorwayAltitude.first, metNorwayAltitude.second);
		}
	}

	@Override
	public void onAltitudeCorrected(float f) {

	}


	private void requestGpsPermission() {
		final Intent intent = new Intent("com.dranotia.skitracker.REQUEST_GPS_PERMISSION");
		service.getApplicationContext().sendBroadcast(intent);
	}

	public boolean isNetworkAvailable() {
		return appState.isNetworkAvailable();
	}

	public boolean isLocationAvailable() {
		return appState.isLocationAvailable();
	}

	public void requestAltitudeUpdate() {
		if (service == null) {
			return;
		}
		// Passes the last stored location, which is null before onLocationChanged has run.
		service.getGpsTracker().requestWeather(location, true);
	}

	public String getMessage() {
		return message;
	}
	public float getAverageAltitude() {
		return averageAltitude;
	}
	public float getLastAltitude() {
		return lastAltitude;
	}
	public Selection getNetworkReading() {
		return networkReading;
	}
	public Selection getBarometerReading() {
		return barometerReading;
	}
	public WeatherData getLatestData() {
		return latestData;
	}

	public boolean isServiceBound() {
		return service != null;
	}

	public boolean isSensorReady() {
		return service.isPressureSensing();
	}

	public void updateSensorAltitude(double altitude, SensorStatus status) {
		Log.d("asd", "qtas " + "" + "onBarometerNetworkAltitudeChanged: " + altitude);
		if (service == null) {
			return;
		}
		// Both sensor-altitude preferences must be on. When either is off, the slot is cleared and
		// the status becomes NOT_AVAILABLE, or CONNECTING if the cache is not attached yet.
		if (!AppPreferences.isSensorAltitude(service.getApplicationContext()) || !AppPreferences.isSensorNetworkAltitude(service.getApplicationContext())) {
			altitudes.set(TrendPeriod.Sensor.ordinal(), BarometerSensor.unsetValue);
			status = SensorStatus.CONNECTING;
			if (sourceListener != null) {
				sourceListener.setValue(BarometerSensor.unsetValue, TrendPeriod.Sensor);
				status = SensorStatus.NOT_AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.Sensor);
			}
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		else {
			altitudes.set(TrendPeriod.Sensor.ordinal(), altitude);
			if (sourceListener != null) {
				sourceListener.setValue(altitude, TrendPeriod.Sensor);
				sourceListener.setStatus(status, TrendPeriod.Sensor);
			}
			else {
				status = SensorStatus.CONNECTING;
			}
			// Passing unsetValue means that when no slot holds a value, the NaN average itself
			// reaches altitudeEstimator and lastAltitude is reset to unsetValue.
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		statuses.set(TrendPeriod.Sensor.ordinal(), status);
		// Stored even when disabled, so once the preference is re-enabled a refreshSource call
		// restores the value.
		lastAltitudes.set(TrendPeriod.Sensor.ordinal(), altitude);
	}

	/**
	 * Same steps as updateSensorAltitude, applied to the Network slot and the two
	 * services-altitude preferences.
	 */
	public void updateNetworkAltitude(double altitude, SensorStatus status) {
		if (service == null) {
			return;
		}
		if (!AppPreferences.isServicesAltitude(service.getApplicationContext()) || !AppPreferences.isServicesNetworkAltitude(service.getApplicationContext())) {
			altitudes.set(TrendPeriod.Network.ordinal(), BarometerSensor.unsetValue);
			status = SensorStatus.CONNECTING;
			if (sourceListener != null) {
				sourceListener.setValue(BarometerSensor.unsetValue, TrendPeriod.Network);
				status = SensorStatus.NOT_AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.Network);
			}
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		else {
			altitudes.set(TrendPeriod.Network.ordinal(), altitude);
			if (sourceListener != null) {
				sourceListener.setValue(altitude, TrendPeriod.Network);
				sourceListener.setStatus(status, TrendPeriod.Network);
			}
			else {
				status = SensorStatus.CONNECTING;
			}
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		statuses.set(TrendPeriod.Network.ordinal(), status);
		lastAltitudes.set(TrendPeriod.Network.ordinal(), altitude);
	}

	public void resetNetworkAltitude() {
		if (barometerSensor != null) {
			// Reports unsetValue as the network sea-level reading and marks the sensor
			// NOT_AVAILABLE; before a service connects nothing happens.
			barometerSensor.addReading(PressureSource.Network, AltitudeMode.SEA_LEVEL, BarometerSensor.unsetValue);
			barometerSensor.setSensorStatus(SensorStatus.NOT_AVAILABLE);
		}
	}

	public void markConnecting() {
		if (barometerSensor != null) {
			barometerSensor.setSensorStatus(SensorStatus.CONNECTING);
		}
	}

	public void refreshBarometer() {
		if (service == null) {
			return;
		}
		service.refreshPressureSensor();
	}


	@Override
	public void onError(String message) {
		if (barometerSensor != null) {
			barometerSensor.setName(message);
		}
		if (sourceListener != null) {
			sourceListener.setName(message);
		}
		if (altitudeEstimator != null) {
			altitudeEstimator.updateMessage(message);
		}
		// Kept so getMessage returns the error even when it arrived before the forwards existed.
		this.message = message;
	}

	@Override
	public void onMeasurementReset() {
		gpsActive = false;
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.CONNECTING, TrendPeriod.GPS);
		}
	}

	@Override
	public void updateGpsAltitude(float altitude) {
		if (service == null) {
			return;
		}
		// Unlike the Sensor and Network updates, there is no incoming status. The result is
		// AVAILABLE when enabled and the cache exists, NOT_AVAILABLE when disabled and the cache
		// exists, and CONNECTING otherwise.
		SensorStatus status = SensorStatus.CONNECTING;
		if (!AppPreferences.isGpsAltitude(service.getApplicationContext())) {
			if (sourceListener != null) {
				sourceListener.setValue(BarometerSensor.unsetValue, TrendPeriod.GPS);
				status = SensorStatus.NOT_AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.GPS);
			}
			altitudes.set(TrendPeriod.GPS.ordinal(), BarometerSensor.unsetValue);
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		else {
			if (sourceListener != null) {
				sourceListener.setValue(altitude, TrendPeriod.GPS);
				status = SensorStatus.AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.GPS);
			}
			altitudes.set(TrendPeriod.GPS.ordinal(), (double) altitude);
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		statuses.set(TrendPeriod.GPS.ordinal(), status);
		// Recorded regardless of the preference, for replay by refreshSource.
		lastAltitudes.set(TrendPeriod.GPS.ordinal(), (double)altitude);
	}

	@Override
	public void onLocationResolverReady(LocationResolver settings) {
		final Intent intent = new Intent("com.dranotia.skitracker.ADJUST_GPS_SETTINGS");
		gpsSettings = settings;
		service.getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public void updateLocationServicesAltitude(double altitude) {
		if (service == null) {
			return;
		}
		SensorStatus status = SensorStatus.CONNECTING;
		// Both location-services preferences must be on; the status follows the same rule as
		// updateGpsAltitude.
		if (!AppPreferences.isNetworkAltitude(service.getApplicationContext()) || !AppPreferences.isNetworkNetworkAltitude(service.getApplicationContext())) {
			if (sourceListener != null) {
				sourceListener.setValue(BarometerSensor.unsetValue, TrendPeriod.LocationServices);
				status = SensorStatus.NOT_AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.LocationServices);
			}
			altitudes.set(TrendPeriod.LocationServices.ordinal(), BarometerSensor.unsetValue);
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		else {
			if (sourceListener != null) {
				sourceListener.setValue(altitude, TrendPeriod.LocationServices);
				status = SensorStatus.AVAILABLE;
				sourceListener.setStatus(status, TrendPeriod.LocationServices);
			}
			altitudes.set(TrendPeriod.LocationServices.ordinal(), altitude);
			updateCombinedAltitude((float) BarometerSensor.unsetValue);
		}
		statuses.set(TrendPeriod.LocationServices.ordinal(), status);
		lastAltitudes.set(TrendPeriod.LocationServices.ordinal(), altitude);
	}

	@Override
	public void onGpsStatusChanged() {
		gpsActive = true;
		if (barometerSensor != null) {
			barometerSensor.setSensorStatus(SensorStatus.AVAILABLE);
		}
	}

	@Override
	public void onMeasurementStopped() {

	}

	@Override
	public void onWeatherChanged(WeatherReading oldReading, WeatherReading newReading, float accuracy) {
	}

	@Override
	public void onWeatherChanged(WeatherData data) {
		// A null update keeps the previous latestData and temperature.
		if (data == null) {
			return;
		}
		if (barometerSensor != null) {
			barometerSensor.setTemperature(data.getTemperature());
		}
		if (altitudeEstimator != null) {
			altitudeEstimator.setWeatherData(data);
		}
		latestData = data;
	}

	@Override
	public void onLocationName(String locationName) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// The stored location feeds later weather lookups in fetchWeatherData and
		// requestAltitudeUpdate.
		this.location = location;
		if (barometerSensor != null) {
			barometerSensor.checkAndSavePressure();
		}
	}

	@Override
	public void onPressureChanged(final double pressure, ElevationSource source) {
		// Defaults to a network station reading. The barometer cases switch the provider to Sensor
		// and the sea-level cases switch the type to SEA_LEVEL. An unmatched source keeps these
		// defaults and is still forwarded, without updating networkReading or barometerReading.
		PressureSource provider = PressureSource.Network;
		AltitudeMode type = AltitudeMode.STATION;
		switch (source) {
			case NETWORK_LOCAL:
				networkReading = new Selection(provider, type, pressure);
				break;
			case NETWORK_SEA_LEVEL:
				type = AltitudeMode.SEA_LEVEL;
				networkReading = new Selection(provider, type, pressure);
				break;
			case BAROMETER_LOCAL:
				provider = PressureSource.Sensor;
				barometerReading = new Selection(provider, type, pressure);
				break;
			case BAROMETER_SEA_LEVEL:
				provider = PressureSource.Sensor;
				type = AltitudeMode.SEA_LEVEL;
				barometerReading = new Selection(provider, type, pressure);
				break;
			default:
				break;
		}
		if (barometerSensor != null) {
			barometerSensor.addReading(provider, type, pressure);
		}
		if (altitudeEstimator != null) {
			altitudeEstimator.onPressureReading(provider, type, pressure);
		}
		// lastAltitudeTime starts at 0, so the first local reading always starts a thread. The
		// time is stamped before the thread starts, so readings that arrive while it runs do not
		// start another.
		if (source == ElevationSource.BAROMETER_LOCAL) {
			// at most one weather based estimate per minute
			if (System.currentTimeMillis() - lastAltitudeTime > 1000 * 60) {
				lastAltitudeTime = System.currentTimeMillis();
				Thread thread = new Thread(() -> {
					updateAltitudesFromPressure(pressure);
				});
				thread.start();
			}
		}
	}


	@Override
	public void onConnected() {
		// Connectivity changes touch only the Network and LocationServices statuses and the
		// sensor's network status; slot values stay as they are.
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.AVAILABLE, TrendPeriod.Network);
			sourceListener.setStatus(SensorStatus.AVAILABLE, TrendPeriod.LocationServices);
		}
		if (barometerSensor != null) {
			barometerSensor.setNetworkStatus(SensorStatus.AVAILABLE);
		}
	}

	@Override
	public void onPressureElevationChanged(double altitude, boolean seaLevelKnown) {
	}

	@Override
	public void onLastKnownLocation(Location location) {
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be BarometerService.LocalBinder, or this cast fails.
		this.service = ((BarometerService.LocalBinder)service).getService();
		// The service keeps these references until disconnect or onServiceDisconnected passes
		// nulls.
		this.service.setListeners(this, this, this, this, this, this, this, this, this, this);
		this.service.refreshPressureSensor();
		// The forwards are created only after the service is known, because all three need its
		// application context. barometerSensor is registered here and unregistered on disconnect.
		barometerSensor = BarometerSensor.getInstance(this.service.getApplicationContext());
		barometerSensor.register();
		sourceListener = SensorDataCache.getInstance(this.service.getApplicationContext());
		altitudeEstimator = AltitudeEstimator.getInstance(this.service.getApplicationContext());
		receiver = new AltitudeConfigReceiver(this);
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering this broadcast. The receiver is
		// removed again in onServiceDisconnected and disconnect.
		ContextCompat.registerReceiver(this.service.getApplicationContext(), receiver, new IntentFilter("com.examobile.barometersensor.BROADCAST_ALTITUDE_CONFIGURATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Listeners are detached through service before the field is cleared. sourceListener and
		// altitudeEstimator are left in place, so later forwards still reach them.
		service.setListeners(null, null, null, null, null, null, null, null, null, null);
		service.getApplicationContext().unregisterReceiver(receiver);
		service = null;
		barometerSensor.unregister();
		barometerSensor = null;
	}

	@Override
	public void disconnect() {
		service.setListeners(null, null, null, null, null, null, null, null, null, null);
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Catching it lets disconnect still clear service and barometerSensor.
		try{
			service.getApplicationContext().unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException e){
			e.printStackTrace();
		}

		service = null;
		barometerSensor.unregister();
		barometerSensor = null;
	}

	@Override
	public void refreshSource(TrendPeriod source) {
		switch (source) {
			case Network:
				// Each case replays the remembered value through the normal update method, so the
				// current preferences decide again whether the slot counts. GPS replays only the
				// value because updateGpsAltitude derives its own status. All just recomputes the
				// average.
				updateNetworkAltitude(toNullableFloat(lastAltitudes.get(source.ordinal())), statuses.get(source.ordinal()));
				break;
			case GPS:
				updateGpsAltitude(toNullableFloat(lastAltitudes.get(source.ordinal())));
				break;
			case Sensor:
				updateSensorAltitude(toNullableFloat(lastAltitudes.get(source.ordinal())), statuses.get(source.ordinal()));
				break;
			case LocationServices:
				updateLocationServicesAltitude(lastAltitudes.get(source.ordinal()));
				break;
			case All:
				updateCombinedAltitude((float) BarometerSensor.unsetValue);
				break;
			default:
				break;
		}
	}

	@Override
	public void onGpsSignalChanged() {
	}

	@Override
	public void onDisconnected() {
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.Network);
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.LocationServices);
		}
		if (barometerSensor != null) {
			barometerSensor.setNetworkStatus(SensorStatus.NOT_AVAILABLE);
		}
	}

	// averages every source that currently reports a value
	@Override
	public void updateCombinedAltitude(float lastAltitude) {
		// Example: Sensor at 500 m and GPS at 520 m, with the other slots unset, give 1020 / 2 =
		// 510 m. The All slot is skipped. With no filled slot the double division is 0/0, which
		// yields NaN rather than an exception.
		double total = 0;
		int receiving = 0;
		for(int sensor = 0; sensor < altitudes.size(); sensor++) {
			if (altitudes.get(sensor) != BarometerSensor.unsetValue && sensor != TrendPeriod.All.ordinal()) {
				receiving++;
				total += altitudes.get(sensor);
			}
		}
		float altitude = (float) (total / receiving);
		if (barometerSensor != null) {
			barometerSensor.setAltitude(altitude, TrendPeriod.All);
		}
		if (sourceListener != null) {
			sourceListener.setValue(altitude, TrendPeriod.All);
			sourceListener.setStatus(SensorStatus.AVAILABLE, TrendPeriod.All);
		}
		if (altitudeEstimator != null) {
			// A NaN average is replaced by the caller's lastAltitude only when that is a real
			// value. Every call in this class passes unsetValue, so there NaN is forwarded.
			if (Double.isNaN(altitude) && lastAltitude != BarometerSensor.unsetValue) {
				altitudeEstimator.updateAverageAltitude(lastAltitude);
			}
			else {
				altitudeEstimator.updateAverageAltitude(altitude);
			}
		}
		this.lastAltitude = lastAltitude;
		// A NaN stored here blocks fetchWeatherData until some slot is filled again.
		averageAltitude = altitude;
	}

	@Override
	public void onNmeaFixReceived(NmeaFix fix) {
		// Only fixes with accuracy below 6.0 mark GPS and the sensor available; less accurate
		// fixes change nothing.
		if (fix.getAccuracy() < 6.0) {
			if (sourceListener != null) {
				sourceListener.setStatus(SensorStatus.AVAILABLE, TrendPeriod.GPS);
			}
			if (barometerSensor != null) {
				barometerSensor.setSensorStatus(SensorStatus.AVAILABLE);
			}
		}
	}

	@Override
	public void onRefreshRequested() {
		if (barometerSensor != null) {
			barometerSensor.setSensorStatus(SensorStatus.CONNECTING);
		}
	}

	@Override
	public void onConnectionChanged() {
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.Network);
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.LocationServices);
		}
		if (barometerSensor != null) {
			barometerSensor.setNetworkStatus(SensorStatus.NOT_AVAILABLE);
		}
	}

	@Override
	public void onLocationResolverFailed() {
		// Clears the GPS flag and marks GPS, location services and the sensor NOT_AVAILABLE, then
		// broadcasts a GPS permission request.
		gpsActive = false;
		if (barometerSensor != null) {
			barometerSensor.setSensorStatus(SensorStatus.NOT_AVAILABLE);
		}
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.GPS);
			sourceListener.setStatus(SensorStatus.NOT_AVAILABLE, TrendPeriod.LocationServices);
		}
		if (altitudeEstimator != null) {
			altitudeEstimator.onPressureReading(PressureSource.Network, AltitudeMode.SEA_LEVEL, BarometerSensor.unsetValue);
		}
		requestGpsPermission();
	}

	@Override
	public void onElevationDeltaChanged(float height) {

	}

	@Override
	public void onMeasurementStarted() {
		// The statuses stay CONNECTING until onGpsStatusChanged or an accurate NMEA fix moves them
		// to AVAILABLE.
		if (sourceListener != null) {
			sourceListener.setStatus(SensorStatus.CONNECTING, TrendPeriod.GPS);
		}
		if (barometerSensor != null) {
			barometerSensor.setSensorStatus(SensorStatus.CONNECTING);
		}
	}
}
