/*
 * Single callback that lets the measuring service's client release it when the service goes away.
 */
package tasks;

/** Told when the measuring service goes away, so its client lets go of it. */
public interface Scheduler {
    void disconnect();
}
