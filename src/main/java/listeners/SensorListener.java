/*
 * PressureSensor reports failed when permission is missing and ready when GPS is disabled.
 */
package listeners;

import location.LocationResolver;

/** Whether location can be had: failed (no permission) or a settings request to resolve. */
public interface SensorListener {
    void onLocationResolverFailed();
    void onLocationResolverReady(LocationResolver resolver);
}
