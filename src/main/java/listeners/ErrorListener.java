/*
 * Single callback for error messages; PressureSensor passes an exception's message, which can be
 * null.
 */
package listeners;

public interface ErrorListener {
    void onError(String message);
}
