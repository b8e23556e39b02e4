/*
 * Writes each pressure unit choice into the default preferences and checks PressureFormatter's
 * text for 1013.25 hPa and for a -2 hPa difference in that unit. It also checks the sign of a
 * positive difference and the output of formatNumber. The expected strings use a space as the
 * group separator and a comma as the decimal mark.
 */
package app.barometer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PressureFormatterTest {

    private String inUnit(String unit, double hPa) {
        Context context = ApplicationProvider.getApplicationContext();
        // commit writes synchronously, so the formatter sees the new unit at once, and the setting
        // stays in place for the calls that follow.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pressure_units_prefs", unit).commit();
        return PressureFormatter.format(hPa, context).toString() + " | " + PressureFormatter.formatDisplay(-2.0, context);
    }

    @Test
    public void formatsPressureAndDifferenceInTheChosenUnit() {
        // 1013.25 is exact in binary, so the expected 1 013,3 shows the tie rounding up at one
        // decimal.
        assertEquals("1 013,3 hPa | -2,0 hPa", inUnit("0", 1013.25));
        // Unit 0 is still stored here, so the result is in hPa, and a positive difference gets a
        // leading plus sign.
        assertEquals("+1,5 hPa", PressureFormatter.formatDisplay(1.5, ApplicationProvider.getApplicationContext()).toString());
        assertEquals("1 013,3 mbar | -2,0 mbar", inUnit("1", 1013.25));
        // 1013.25 / 33.8639 is about 29.92 inHg, and -2 hPa is about -0.059 inHg, which rounds to
        // -0.06 at two decimals.
        assertEquals("29,92 inHg | -0,06 inHg", inUnit("2", 1013.25));
        // 1013.25 / 1.33322 is about 760.0 mmHg, and -2 hPa is about -1.50 mmHg, shown with one
        // decimal.
        assertEquals("760,0 mmHg | -1,5 mmHg", inUnit("3", 1013.25));
        // the presenter parses formatNumber's text back: grouping and decimal comma must round-trip
        assertEquals("1 008,2", PressureFormatter.formatNumber(1008.24, 1).toString());
    }
}
