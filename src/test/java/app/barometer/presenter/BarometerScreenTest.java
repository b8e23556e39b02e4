/*
 * Drives MainActivity's barometer screen under Robolectric, with Phone feeding the pressure sensor
 * and moving the clock, and checks the saved-history chart logic on its own. The first test is one
 * ordered scenario: launch, a reading, setting a reference, a second reading, reloading the
 * history, then the chart range and the help dialog. Each step relies on the state the step before
 * it left behind. The second test calls WeightedSample.collectWeighted on hand-built rows, with no
 * screen involved.
 */
package app.barometer.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.dranotia.barometer.domain.main.MainActivity;
import com.dranotia.barometersensor.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.barometer.AppPreferences;
import app.model.Measurement;
import app.model.WeightedSample;
import pressure.AltitudeMode;
import pressure.PressureSource;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class BarometerScreenTest {

    /** The sensor reports its average every 10 s. */
    private void reading(Phone phone, float hPa) throws InterruptedException {
        // Three samples of the same value 5 s apart take 15 s, so at least one full 10 s averaging
        // period sees only this value and the screen shows it exactly.
        for (int i = 0; i < 3; i++) {
            phone.pressure(hPa);
            phone.idle(5000);
        }
    }

    @Test
    public void pressureReferenceChartRangeAndHelp() throws Exception {
        Phone phone = new Phone();
        // This is stored before the activity is built, so the spinner check below shows that a
        // 3-month choice is not honoured without premium.
        AppPreferences.setChartType(phone.app, AppPreferences.ChartType.TYPE_3_MONTHS);
        AppPreferences.setPressureType(phone.app, AltitudeMode.STATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.idle(2000);

        reading(phone, 1008.2f);
        // The expected text uses a space to group thousands and a comma as the decimal separator.
        assertEquals("1 008,2", ((TextView) activity.findViewById(R.id.barometer_pressure_value_tv)).getText().toString());
        // dial: (1008.2 - 1013) * 2.8125 degrees
        assertEquals(-13.5f, activity.findViewById(R.id.fragment_barometer_needle_img_view).getRotation(), 0.1f);

        // reference: tap, confirm, then a later reading shows the rise
        activity.findViewById(R.id.calibration_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation store the current reading as the reference, so it equals
        // the last value shown, 1008.2.
        phone.idle(1000);
        assertEquals(1008.2, AppPreferences.getCalibratedPressure(PressureSource.Sensor, phone.app), 0.01);
        reading(phone, 1010.0f);
        // The change is the new reading minus the reference: 1010.0 - 1008.2 = +1.8 hPa.
        assertEquals("+1,8 hPa", ((TextView) activity.findViewById(R.id.calibration_value_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pressure_change_img).getVisibility());

        // two history loads in a row (tapping the source twice): the chart keeps its readings
        View noData = activity.findViewById(R.id.chart_no_data_tv);
        assertEquals(View.GONE, noData.getVisibility());
        activity.findViewById(R.id.layout_barometer_pressure).performClick();
        activity.findViewById(R.id.layout_barometer_pressure).performClick();
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so once this marker
        // task counts down, both loads queued by the taps have finished; idling the main looper
        // then delivers their results to the chart.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, noData.getVisibility());

        // not premium: the range stays at 1 day
        Spinner spinner = activity.findViewById(R.id.chart_type_spinner);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertFalse(spinner.isEnabled());

        // the toolbar's help icon opens help type 1
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_help_button).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_help_button, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.mode_baro_help_layout).getVisibility());
    }

    @Test
    public void chartTimeOfAReadingSkipsSavedRowsWithoutThatSource() {
        long now = System.currentTimeMillis();
        ArrayList<Measurement> saved = new ArrayList<>();   // newest first, as loaded
        saved.add(new Measurement(now, 1008f, 1013f, 1012f, 1018f, 120f));
        saved.add(new Measurement(now - 60000, 1008f, 1013f, 0f, 0f, 120f));   // no network value yet
        saved.add(new Measurement(now - 180000, 1007f, 1012f, 1011f, 1017f, 120f));
        // The middle row has no network values, so for PressureSource.Network only the newest and
        // oldest rows become points.
        LinkedList<WeightedSample> chart = WeightedSample.collectWeighted(AppPreferences.ChartType.TYPE_1_DAY,
                PressureSource.Network, AltitudeMode.SEA_LEVEL, saved);
        assertEquals(2, chart.size());
        // The last point keeps the oldest row's own offset, (now - 180000) - now = -180000 ms;
        // using the skipped row's time would give -60000.
        assertEquals(-180000, chart.getLast().getDelta());
    }
}
