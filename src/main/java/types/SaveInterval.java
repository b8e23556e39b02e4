/*
 * Each constant carries its interval in milliseconds; for example, 900000 ms is 15 × 60 × 1000.
 */
package types;

/** How often a reading is saved to the history. */
public enum SaveInterval {
    MINUTE(60000L),
    FIFTEEN_MINUTES(900000L),
    THIRTY_MINUTES(1800000L),
    ONE_HOUR(3600000L),
    TWO_HOURS(7200000L),
    FOUR_HOURS(14400000L);

    private final long millis;

    SaveInterval(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
