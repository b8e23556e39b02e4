/*
 * Keeps the latest sensor pressure, average altitude and weather data in one process-wide instance
 * and shows readings on a weakly held AltitudeDisplay. Pressure enters through onPressureReading:
 * sensor values are stored and, when the pressure-type preference is SEA_LEVEL, reduced to sea
 * level with the stored temperature and altitude. notifyReading then adds the saved calibration
 * before display. The setters store their value whether or not a display is attached, so
 * setListener may come before or after the data.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import display.AltitudeDisplay;

import app.barometer.AppPreferences;

import pressure.AltitudeMode;
import pressure.PressureSource;

import java.lang.ref.WeakReference;

import weather.WeatherData;

public class AltitudeEstimator {

	private WeakReference<AltitudeDisplay> listener;
	private WeatherData weatherData;
	private Context context;
	private String message;
	private float lastPressure;
	private float averageAltitude;
	private static AltitudeEstimator instance;

	private AltitudeEstimator(final Context context) {
		this.context = context;
	}

	// reduces a station pressure to sea level for the given temperature and altitude
	public static double seaLevelPressure(double pressureHectopascals, double temperatureCelcius, double altitudeInMeters) {
		// Example: 900 hPa at 15 °C and 1000 m gives 1 - 6.5/294.65 ≈ 0.9779, which raised to
		// -5.257 is ≈ 1.1244, so about 1012 hPa; at 0 m the factor is 1.
		return (pressureHectopascals * Math.pow((1.0 - ((0.0065 * altitudeInMeters) / (temperatureCelcius + 273.15 + (0.0065 * altitudeInMeters)))), -5.257));
	}

	public static AltitudeEstimator getInstance(final Context context) {
		if (instance == null) {
			// Only the first caller's context is kept; later contexts are ignored.
			instance = new AltitudeEstimator(context);
		}
		return instance;
	}

	private void notifyReading(PressureSource source, AltitudeMode type, double pressure) {
		// Read once, so a display collected meanwhile cannot turn a later lookup into null.
		AltitudeDisplay display = getListener();
		if (display != null) {
			if (PressureSource.Sensor.equals(source)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// Stored offset with default 0, added only to sensor readings; network readings
				// are shown as received.
				float calibration = sp.getFloat("calibration_preference", 0);
				display.showReading(source, type, calibration + pressure);
				display.showMode(type);
			}
			else {
				display.showReading(source, type, pressure);
			}
		}
	}

	private void applySeaLevelCorrection() {
		AltitudeMode pressureType = AppPreferences.getPressureType(context);
		if (pressureType == AltitudeMode.SEA_LEVEL) {
			double pressure = calculateSeaLevelPressure(lastPressure);
			if (pressure > -999.0) {
				notifyReading(PressureSource.Sensor, AltitudeMode.SEA_LEVEL, pressure);
			}
		}
	}

	public double calculateSeaLevelPressure(float pressureHectopascals) {
		// Falls back to 15 °C and 0 m. A NaN average altitude also fails the comparison, and 0 m
		// returns the pressure unchanged.
		double temperature = (weatherData != null && weatherData.getTemperature() > -999.0F) ? weatherData.getTemperature() : 15.0;
		double altitude = (averageAltitude > -999.0F) ? averageAltitude : 0.0;
		return seaLevelPressure(pressureHectopascals, temperature, altitude);
	}

	public AltitudeDisplay getListener() {
		return listener == null ? null : listener.get();
	}

	public void updateMessage(String message) {
		if (getListener() != null) {
			getListener().showMessage(message);
		}
		this.message = message;
	}

	public void updateAverageAltitude(float averageAltitude) {
		if (getListener() != null) {
			getListener().showAverageAltitude(averageAltitude);
		}
		this.averageAltitude = averageAltitude;
	}

	public void onPressureReading(PressureSource provider, AltitudeMode type, double pressure) {
		if (PressureSource.Sensor.equals(provider)) {
			if (pressure > -9998.0) {
				// Stored even when not shown, so applySeaLevelCorrection can reuse it; in
				// SEA_LEVEL mode the incoming type is ignored.
				this.lastPressure = (float) pressure;
				AltitudeMode mode = AppPreferences.getPressureType(context);
				if (mode == AltitudeMode.SEA_LEVEL) {
					applySeaLevelCorrection();
				}
				else {
					notifyReading(provider, type, lastPressure);
				}
			}
		} else if (PressureSource.Network.equals(provider)) {
			// Network values are shown only for STATION or SEA_LEVEL types and only above -999.
			if (AltitudeMode.STATION.equals(type) && pressure > -999) {
				notifyReading(provider, type, (float) pressure);
			}
			else if (AltitudeMode.SEA_LEVEL.equals(type) && pressure > -999) {
				notifyReading(provider, type, (float) pressure);
			}
		}
	}

	public void setWeatherData(WeatherData data) {
		if (getListener() != null) {
			getListener().showWeatherData(data);
		}
		// Stored even without a display, so calculateSeaLevelPressure can use it later.
		this.weatherData = data;
	}

	public void setListener(AltitudeDisplay display) {
		listener = new WeakReference<>(display);
	}
}
