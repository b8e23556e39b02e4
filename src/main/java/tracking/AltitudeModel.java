/*
 * Collects one session's readings in mutable fields that are set one at a time, with an error list
 * that only grows until clear. The numeric fields start at sentinel values, -1 for pressures and
 * -9998 for altitudes, and clear restores them. clear also drops the weather and the errors, while
 * the session id and the recording and tracking flags survive. toString renders everything on one
 * line, showing only whether weather is present and how many errors there are.
 */
package tracking;

import java.util.ArrayList;
import java.util.List;

import weather.WeatherData;

/** What one measuring session has seen: pressures, altitudes, weather and errors. */
public class AltitudeModel {

    private String sessionId;
    private final List<String> errors = new ArrayList<>();
    /**
     * -1 marks a pressure that has not been set, both at start and after clear.
     */
    private double pressure = -1;
    private double localPressure = -1;
    private double networkPressure = -1;
    /**
     * Starts at -9998, the same value that clear restores.
     */
    private float barometerAltitude = -9998;
    private float networkElevation = -9998;
    private WeatherData weather;
    private boolean recording;
    private boolean tracking;

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public void addError(String error) { errors.add(error); }
    /** Averaged sensor pressure in hPa. */
    public void setPressure(double pressure) { this.pressure = pressure; }
    public void setLocalPressure(double pressure) { localPressure = pressure; }
    public void setNetworkPressure(double pressure) { networkPressure = pressure; }
    public void setBarometerAltitude(float altitude) { barometerAltitude = altitude; }
    public void setNetworkElevation(float elevation) { networkElevation = elevation; }
    public void setWeather(WeatherData weather) { this.weather = weather; }
    public void setRecording(boolean recording) { this.recording = recording; }
    public void setTracking(boolean tracking) { this.tracking = tracking; }

    /** Forgets the values and errors; the session id stays. */
    public void clear() {
        errors.clear();
        // The chained assignment sets all three pressures to -1.
        pressure = localPressure = networkPressure = -1;
        barometerAltitude = networkElevation = -9998;
        weather = null;
    }

    @Override
    public String toString() {
        // A session id that was never set prints as the text null.
        return sessionId + " pressure=" + pressure + " local=" + localPressure + " network=" + networkPressure
                + " baroAlt=" + barometerAltitude + " netElev=" + networkElevation + " weather=" + (weather != null)
                + " recording=" + recording + " tracking=" + tracking + " errors=" + errors.size();
    }
}
