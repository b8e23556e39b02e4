/*
 * Drives the main activity under Robolectric on the altimeter screen. The test feeds four altitude
 * readings through the shared DataAccess and checks the combined value, each source's value and
 * the status dots, first in metres and then in feet. It then toggles GPS from the help dialog,
 * rebuilds the fragment's view, and finally posts a reading from a background thread just before
 * removing the screen. Each step idles the main looper so that posted UI updates are applied
 * before the assertions run.
 */
package altimeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dranotia.barometer.domain.main.MainActivity;
import com.dranotia.barometersensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.barometer.AppPreferences;
import app.data.DataAccess;
import model.SensorStatus;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class AltimeterScreenTest {

    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int dot(int id) {
        // Compares the resource id the drawable was created from, so a dot's colour is checked by
        // resource and not by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void altitudesInUnitAndHelpToggleSwitchesSource() throws Exception {
        Phone phone = new Phone();
        Application app = phone.app;
        // Makes the altimeter screen the one the activity opens with; it must be set before setup
        // builds the activity.
        AppPreferences.setLastFragment(app, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        DataAccess data = DataAccess.getInstance();
        data.updateSensorAltitude(310, SensorStatus.AVAILABLE);
        data.updateNetworkAltitude(330, SensorStatus.AVAILABLE);
        data.updateGpsAltitude(300f);
        data.updateLocationServicesAltitude(320);
        shadowOf(Looper.getMainLooper()).idle();
        // 315 is the mean of the four inputs: (310 + 330 + 300 + 320) / 4 = 1260 / 4.
        assertEquals("315", text(R.id.altitude_tv));
        assertEquals(app.getString(R.string.mnpm), text(R.id.altimeter_unit_tv));
        assertEquals("310 330 300 320", text(R.id.altitude_sensor_value) + " " + text(R.id.altitude_network_value) + " "
                + text(R.id.altitude_gps_value) + " " + text(R.id.altitude_location_value));
        assertEquals(R.drawable.icon_green_dot, dot(R.id.altitude_gps_status_img));
        assertEquals(R.drawable.icon_green_dot, dot(R.id.altitude_sensor_status_img));

        // Both the string and the int form of the unit preference are written, and the pause and
        // resume below make the screen read them again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_units_prefs", "1").putInt("distance_units", 1).commit();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // 315 m is about 1033.5 ft at 0.3048 m per foot, shown as a whole number with a space as
        // the thousands separator; GPS at 300 m gives about 984.3 ft.
        assertEquals("1 033", text(R.id.altitude_tv));
        assertEquals(app.getString(R.string.ftnpm), text(R.id.altimeter_unit_tv));
        assertEquals("984", text(R.id.altitude_gps_value));

        // GPS row -> help 5; its toggle turns GPS off, then on again
        activity.findViewById(R.id.altitude_gps_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog");
        help.getDialog().findViewById(R.id.gps_enabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With GPS off, its row shows the blank placeholder and its dot turns red.
        assertEquals(" - ", text(R.id.altitude_gps_value));
        assertEquals(R.drawable.icon_red_dot, dot(R.id.altitude_gps_status_img));
        // Without GPS, the three remaining sources average 320 m, which is about 1049.9 ft and
        // shows as 1 050.
        assertEquals("1 050", text(R.id.altitude_tv));
        help.getDialog().findViewById(R.id.gps_enabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("984", text(R.id.altitude_gps_value));
        assertEquals(R.drawable.icon_green_dot, dot(R.id.altitude_gps_status_img));
        assertEquals("1 033", text(R.id.altitude_tv));
        help.dismiss();

        // the same fragment with a new view shows the altitude and unit again
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment screen = fragments.findFragmentById(R.id.main_fragment_container);
        // Detaching and then attaching destroys and recreates the fragment's view while keeping
        // the fragment, so the check below covers a freshly built view.
        fragments.beginTransaction().detach(screen).commitNow();
        fragments.beginTransaction().attach(screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.altitude_tv).getVisibility());
        assertEquals("1 033", text(R.id.altitude_tv));
        assertEquals(app.getString(R.string.ftnpm), text(R.id.altimeter_unit_tv));

        // a value and status posted from the weather thread arrive after the screen has gone
        Thread weather = new Thread(() -> data.updateNetworkAltitude(335, SensorStatus.AVAILABLE));
        weather.start();
        weather.join();
        fragments.beginTransaction().remove(screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
