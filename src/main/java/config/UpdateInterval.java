/*
 * Location update intervals, each carrying its period in milliseconds; EVERY_TEN_MINUTES is 600000
 * ms, that is 600 s.
 */
package config;

/** How often the service wants a new location. */
public enum UpdateInterval {
    EVERY_TEN_MINUTES(600000L);

    private final long millis;

    UpdateInterval(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
