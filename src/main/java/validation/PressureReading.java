package validation;

/**
 * Something a ReadingValidator can check.
 */
public interface PressureReading {
}
