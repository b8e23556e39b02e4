package app.model;

import java.util.ArrayList;

public class SensorGroup extends TimedSample {
    private ArrayList<SensorReadings> groups;
    /**
     * Both counts start at 0 and change only through their setters; nothing here derives them from
     * groups.
     */
    private int primaryCount = 0;
    private int secondaryCount = 0;

    public SensorGroup(long timestamp, ArrayList<SensorReadings> groups, boolean flagged) {
        super(timestamp, flagged);
        // The list is kept as passed, so later changes by the caller show through getGroups().
        this.groups = groups;
    }

    public ArrayList<SensorReadings> getGroups() {
        return groups;
    }

    public int getPrimaryCount() {
        return primaryCount;
    }

    public int getSecondaryCount() {
        return secondaryCount;
    }

    public void setPrimaryCount(int primaryCount) {
        this.primaryCount = primaryCount;
    }

    public void setSecondaryCount(int secondaryCount) {
        this.secondaryCount = secondaryCount;
    }
}
