package app.model;

/**
 * timestamp is fixed at construction; only the flagged state can change afterwards.
 */
public class TimedSample {
    private long timestamp;
    private boolean flagged;

    public TimedSample(long timestamp, boolean flagged) {
        this.timestamp = timestamp;
        this.flagged = flagged;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
