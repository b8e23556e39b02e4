package app.model;

/**
 * timestamp is fixed at construction; only the expanded state can change afterwards.
 */
public class TimedSample {
    private long timestamp;
    private boolean expanded;

    public TimedSample(long timestamp, boolean expanded) {
        this.timestamp = timestamp;
        this.expanded = expanded;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
