package app.model;

import java.util.ArrayList;

public class SensorReadings extends TimedSample {
    private ArrayList<Measurement> items ;
    /**
     * count starts at 0 and is independent of items; only setCount changes it.
     */
    private int count = 0;

    public SensorReadings(long timestamp, ArrayList<Measurement> items, boolean flagged) {
        super(timestamp, flagged);
        this.items = items;
    }

    public int getCount()
    {
        return count;
    }

    public ArrayList<Measurement> getItems()
    {
        return items;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
