/*
 * Accepts or rejects a PressureReading through one boolean check.
 */
package validation;

public interface ReadingValidator {
    boolean isValid(PressureReading reading);
}
