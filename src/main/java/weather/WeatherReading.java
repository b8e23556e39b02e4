package weather;

/** A weather reading handed to DataAccess.onWeatherChanged. */
public class WeatherReading {
}
