package app.model;

import java.util.ArrayList;

public class SensorReadings extends TimedSample {
    private ArrayList<Measurement> items ;
    /**
     * day starts at 0 and is independent of items; only setDay changes it.
     */
    private int day = 0;

    public SensorReadings(long timestamp, ArrayList<Measurement> items, boolean expanded) {
        super(timestamp, expanded);
        this.items = items;
    }

    public int getDay()
    {
        return day;
    }

    public ArrayList<Measurement> getItems()
    {
        return items;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
