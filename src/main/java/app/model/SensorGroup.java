package app.model;

import java.util.ArrayList;

public class SensorGroup extends TimedSample {
    private ArrayList<SensorReadings> groups;
    /**
     * Month and year start at 0 and change only through their setters; nothing here derives them
     * from groups.
     */
    private int month = 0;
    private int year = 0;

    public SensorGroup(long timestamp, ArrayList<SensorReadings> groups, boolean expanded) {
        super(timestamp, expanded);
        // The list is kept as passed, so later changes by the caller show through getGroups().
        this.groups = groups;
    }

    public ArrayList<SensorReadings> getGroups() {
        return groups;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
