/*
 * Checks HistoryActivity's expandable list of saved readings: the empty state, month and day rows
 * that open and close, values in the chosen unit with a rise, fall or steady mark, and a menu
 * filter for repeated values. Readings are written straight into AltimeterDatabase, and the
 * activity is built again so that it loads them. open runs AsyncTask work inline and rows forces a
 * layout, so every assertion sees the list fully loaded and laid out.
 */
package com.dranotia.barometer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.barometersensor.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.altimeter.AltimeterDatabase;
import app.model.Measurement;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void setClock() {
        // the app's code runs on Robolectric's clock, which starts near 1970: set it to now
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private HistoryActivity open() {
        // Running background tasks inline on the caller means the history is loaded by the time
        // setup returns; the short idle delivers any results that were posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Lays the list out and returns its rows' views. */
    private List<View> rows(HistoryActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.history_recycler_view);
        // RecyclerView creates row views only during layout; an exact 4000 px height leaves room
        // for every row, so getChildCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsReadingsByMonthAndDayInTheChosenUnitAndHidesRepeats() {
        HistoryActivity empty = open();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_data).getVisibility());

        // inHg, station pressure of the sensor
        PreferenceManager.getDefaultSharedPreferences(empty).edit()
                .putString("pressure_units_prefs", "2").putInt("pressure_type", 1).commit();
        Calendar day = Calendar.getInstance();
        // Only the hour is reset, so the four readings fall on whole hours after midnight plus the
        // current minutes, all within today.
        day.set(Calendar.HOUR_OF_DAY, 0);
        AltimeterDatabase db = new AltimeterDatabase(empty);
        float[] station = {1000f, 1000f, 1010f, 1005f};
        for (int i = 0; i < station.length; i++)
            db.saveReading(new Measurement(day.getTimeInMillis() + i * 3600_000L, station[i], station[i] + 12f, 0f, 0f, 100f));

        HistoryActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.no_data).getVisibility());
        List<View> rows = rows(activity);
        // today's month starts open, showing its one day
        assertEquals(2, rows.size());
        assertTrue(text(rows.get(0), R.id.list_row_history_month_name_tv).endsWith(" " + day.get(Calendar.YEAR)));
        rows.get(1).performClick();
        rows = rows(activity);
        // The six rows are the month row, the day row and the four readings.
        assertEquals(6, rows.size());
        // newest first: 1005 hPa fell by 5, 1010 rose by 10, 1000 steady
        assertEquals("29,68", text(rows.get(2), R.id.list_row_history_single_value_tv));
        assertEquals("0,15", text(rows.get(2), R.id.list_row_history_single_difference_tv));
        assertEquals(R.drawable.ic_falling, shadowOf(rows.get(2).findViewById(R.id.list_row_history_single_difference_img_view).getBackground()).getCreatedFromResId());
        // 1010 hPa gives 29.83 inHg, 10 hPa above the 1000 hPa reading before it.
        assertEquals("29,83", text(rows.get(3), R.id.list_row_history_single_value_tv));
        assertEquals(R.drawable.ic_rising, shadowOf(rows.get(3).findViewById(R.id.list_row_history_single_difference_img_view).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_steady, shadowOf(rows.get(4).findViewById(R.id.list_row_history_single_difference_img_view).getBackground()).getCreatedFromResId());

        // the month row collapses and opens again, its day still open
        rows.get(0).performClick();
        assertEquals(1, rows(activity).size());
        rows(activity).get(0).performClick();
        assertEquals(6, rows(activity).size());

        // the filter hides the repeated 1000 hPa reading, then shows it again
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The assertions rely on the toggle leaving the day row closed, so it is tapped open
        // again. With the second 1000 hPa reading hidden, the list is the month, the day and three
        // readings.
        toolbar.getMenu().performIdentifierAction(R.id.action_filter_same, 0);
        rows(activity).get(1).performClick();
        assertEquals(5, rows(activity).size());
        assertTrue(toolbar.getMenu().findItem(R.id.action_filter_same).isChecked());
        // Turning the filter off brings back all four readings, again after the day is reopened.
        toolbar.getMenu().performIdentifierAction(R.id.action_filter_same, 0);
        rows(activity).get(1).performClick();
        assertEquals(6, rows(activity).size());
    }
}
