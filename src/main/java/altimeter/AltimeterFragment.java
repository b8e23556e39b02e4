/*
 * Shows an altimeter screen with a three-needle dial for the combined altitude, an address line,
 * and four rows for network, sensor, GPS and location services, each with a value, a loader and a
 * coloured status dot. An AltitudePresenter created in onCreate pushes readings, statuses and the
 * address into showAltitude, showStatus and showAddress. Each of these posts its work to the UI
 * thread and drops it if the fragment is no longer added. The status handlers force NOT_AVAILABLE
 * when the matching preferences are off, and they read a row's current text to pick the dot
 * colour, so text written by showAltitude affects later status updates. Views must be bound in
 * onCreateView before the presenter's start call sends cached data into them.
 */
package altimeter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.barometer.AppPreferences;
import app.data.BarometerSensor;

import model.SensorStatus;
import model.TrendPeriod;
import model.UnitSystem;

import com.dranotia.barometersensor.R;

public class AltimeterFragment extends Fragment implements AltitudeView, View.OnClickListener {

    /**
     * Status dots for the four source rows; the update methods set them to orange, green or red
     * images.
     */
    private ImageView sensorStatus, networkStatus, gpsStatus, locationStatus;
    private ImageView scaleImage;
    private ImageView needle1k, needle10k, needle100;
    /**
     * Angle in degrees each needle was last animated to; every new animation starts from here.
     * They begin at 0 as Java float fields and are not reset when a new view is created.
     */
    private float rotation10k, rotation1k, rotation100;
    /**
     * Created once per fragment instance in onCreate, while the views are recreated on each
     * onCreateView; the presenter holds this fragment only through a weak reference.
     */
    private AltitudePresenter presenter;
    private ProgressBar altitudeLoader, sensorLoader, networkLoader, gpsLoader, locationLoader;
    private View sensorLayout, networkLayout, gpsLayout, locationLayout;
    private TextView altitudeValue, unitText, addressText, sensorValue, networkValue, gpsValue, locationValue;
    /**
     * True once the main loader has been swapped for the dial value in the current view; cleared
     * in onCreateView and set by the first combined reading.
     */
    private boolean initialized;
    /**
     * Distance unit the dial image and unit label were last drawn for; null means they have not
     * been drawn yet for this view.
     */
    private UnitSystem unit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the presenter the application context as its fallback; while this fragment is
        // alive, the presenter uses this fragment's own context through getViewContext instead.
        presenter = new AltitudePresenter(this, getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_altimeter, container, false);
        // A new view starts with its loader shown and no unit set, also when this fragment is kept.
        initialized = false;
        unit = null;
        bindViews(rootView);
        // start must come after bindViews, because it sends cached altitudes, statuses and the
        // address straight into the views that bindViews just looked up.
        presenter.start();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unit label and dial image are set first, then the cached readings are sent again, so
        // the texts and needles are redrawn each time the screen resumes.
        updateUnits();
        presenter.notifyCachedAltitudes();
    }

    /**
     * Looks up every view, then sets each row's starting state. GPS and location start as
     * connecting. Sensor and network start as connecting only when the barometer sensor singleton
     * reports it is listening, and as not available otherwise. These calls go through showStatus,
     * so the preference overrides apply to them as well.
     */
    private void bindViews(ViewGroup rootView) {
        altitudeLoader = (ProgressBar) rootView.findViewById(R.id.altitude_loader);
        altitudeValue = (TextView) rootView.findViewById(R.id.altitude_tv);
        addressText = (TextView) rootView.findViewById(R.id.altimeter_address_tv);
        // Cleared so that no layout text shows before showAddress supplies an address.
        addressText.setText("");
        unitText = (TextView) rootView.findViewById(R.id.altimeter_unit_tv);
        scaleImage = (ImageView) rootView.findViewById(R.id.fragment_altimeter_scale_img_view);
        needle10k = (ImageView) rootView.findViewById(R.id.fragment_altimeter_needle_10k);
        needle1k = (ImageView) rootView.findViewById(R.id.fragment_altimeter_needle_1k);
        needle100 = (ImageView) rootView.findViewById(R.id.fragment_altimeter_needle_100);

        networkLayout = rootView.findViewById(R.id.altitude_network_layout);
        networkValue = (TextView) rootView.findViewById(R.id.altitude_network_value);
        networkStatus = (ImageView) rootView.findViewById(R.id.altitude_network_status_img);
        networkLoader = (ProgressBar)rootView.findViewById(R.id.altitude_network_loader);

        sensorLayout = rootView.findViewById(R.id.altitude_sensor_layout);
        sensorValue = (TextView) rootView.findViewById(R.id.altitude_sensor_value);
        sensorStatus = (ImageView) rootView.findViewById(R.id.altitude_sensor_status_img);
        sensorLoader = (ProgressBar)rootView.findViewById(R.id.altitude_sensor_loader);

        gpsLayout = rootView.findViewById(R.id.altitude_gps_layout);
        gpsValue = (TextView) rootView.findViewById(R.id.altitude_gps_value);
        gpsStatus = (ImageView) rootView.findViewById(R.id.altitude_gps_status_img);
        gpsLoader = (ProgressBar)rootView.findViewById(R.id.altitude_gps_loader);

        locationLayout = rootView.findViewById(R.id.altitude_location_layout);
        locationValue = (TextView) rootView.findViewById(R.id.altitude_location_value);
        locationStatus = (ImageView) rootView.findViewById(R.id.altitude_location_status_img);
        locationLoader = (ProgressBar)rootView.findViewById(R.id.altitude_location_loader);

        // The tint is applied to the ImageView rather than to one image, so the metric or feet
        // dial set later by updateUnits is tinted the same way.
        scaleImage.setColorFilter(getResources().getColor(R.color.WhiteTextColor), PorterDuff.Mode.MULTIPLY);

        // A tap on any of the four rows opens that source's help through onClick.
        gpsLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        sensorLayout.setOnClickListener(this);

        showStatus(TrendPeriod.GPS, SensorStatus.CONNECTING);
        showStatus(TrendPeriod.LocationServices, SensorStatus.CONNECTING);

        if (BarometerSensor.getInstance(getContext()).isListening()) {
            showStatus(TrendPeriod.Sensor, SensorStatus.CONNECTING);
            showStatus(TrendPeriod.Network, SensorStatus.CONNECTING);
        } else {
            showStatus(TrendPeriod.Sensor, SensorStatus.NOT_AVAILABLE);
            showStatus(TrendPeriod.Network, SensorStatus.NOT_AVAILABLE);
        }
    }

    private void updateUnits() {
        // unit is null for each new view, so the first call always sets the dial image and label.
        // Later calls reload them only when the preference changed.
        if (unit != AppPreferences.getDistanceUnits(getContext())) {
            unit = AppPreferences.getDistanceUnits(getContext());
            // Any unit other than METRIC gets the feet dial and the feet label.
            if (unit == UnitSystem.METRIC) {
                scaleImage.setImageResource(R.drawable.alt_tarcza_m);
                unitText.setText(getString(R.string.mnpm));
            } else {
                scaleImage.setImageResource(R.drawable.alt_tarcza_ft);
                unitText.setText(getString(R.string.ftnpm));
            }
        }
    }

    // The needles turn a full circle every 100000, 10000 and 1000 units respectively
    private void rotateNeedles(double altitude) {
        // The shortest needle uses the absolute remainder modulo 1000, cut to an int, so it
        // returns to 0 at each whole thousand. For 1250.7 the remainder is 250, giving 250 * 0.36
        // = 90 degrees. The 1k needle gets 0.036 * 1250.7 ≈ 45.03 degrees and the 10k needle about
        // 4.5 degrees.
        int helper = (int) Math.abs(altitude % 1000);
        float rotation = (float) (0.0036 * altitude);
        // Each animation turns the needle about its centre, from the stored angle to the new one.
        // The new angle is stored at once, so the next reading starts from this target even if
        // this animation has not finished. setFillAfter keeps the needle at the end angle after
        // the 500 ms run.
        Animation rotate10k = new RotateAnimation(rotation10k, rotation, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation10k = rotation;
        rotate10k.setDuration(500);
        rotate10k.setFillAfter(true);
        needle10k.startAnimation(rotate10k);

        rotation = (float) (0.036 * altitude);
        Animation rotation1kAnim = new RotateAnimation(rotation1k, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation1k = rotation;
        rotation1kAnim.setDuration(500);
        rotation1kAnim.setFillAfter(true);
        needle1k.startAnimation(rotation1kAnim);

        rotation = helper * 0.36f;
        Animation rotation100Anim = new RotateAnimation(rotation100, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation100 = rotation;
        rotation100Anim.setDuration(500);
        rotation100Anim.setFillAfter(true);
        needle100.startAnimation(rotation100Anim);
    }

    @Override
    public void showAddress(final String address) {
        // The UI task is posted through the activity, so with no activity attached the address is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment can be removed between posting and running, so this is checked
                // again on the UI thread.
                if (!isAdded()) {
                    return;
                }
                addressText.setVisibility(View.VISIBLE);
                // A null address only makes the line visible and keeps its current text, which is
                // empty for a new view.
                if (address != null) {
                    addressText.setText(address);
                }
            }
        });
    }

    @Override
    public void showAltitude(final double altitude, final TrendPeriod source) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task, as in showAddress.
                if (!isAdded()) {
                    return;
                }
                // Each side row shows its formatted value when the reading is above -999, and its
                // loader otherwise. NaN also fails the comparison, so -1200 and NaN both leave the
                // row loading.
                switch (source) {
                    case Network:
                        if (altitude > -999) {
                            networkLoader.setVisibility(View.INVISIBLE);
                            networkValue.setVisibility(View.VISIBLE);
                            // Writing a number here replaces any " - ", so a later AVAILABLE
                            // status gives this row a green dot instead of an orange one.
                            networkValue.setText(presenter.formatAltitudeText(altitude));
                        } else {
                            networkLoader.setVisibility(View.VISIBLE);
                            networkValue.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case Sensor:
                        Log.d("asd", "qtas updateAltitude: " + source.name() + " value: " + altitude);
                        if (altitude > -999) {
                            sensorLoader.setVisibility(View.INVISIBLE);
                            sensorValue.setVisibility(View.VISIBLE);
                            sensorValue.setText(presenter.formatAltitudeText(altitude));
                        } else {
                            sensorLoader.setVisibility(View.VISIBLE);
                            sensorValue.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case GPS:
                        if (altitude > -999) {
                            gpsLoader.setVisibility(View.INVISIBLE);
                            gpsValue.setVisibility(View.VISIBLE);
                            gpsValue.setText(presenter.formatAltitudeText(altitude));
                        } else {
                            gpsLoader.setVisibility(View.VISIBLE);
                            gpsValue.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case LocationServices:
                        if (altitude > -999) {
                            locationLoader.setVisibility(View.INVISIBLE);
                            locationValue.setVisibility(View.VISIBLE);
                            locationValue.setText(presenter.formatAltitudeText(altitude));
                        } else {
                            locationLoader.setVisibility(View.VISIBLE);
                            locationValue.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // The combined reading drives the dial. The first one hides the main loader,
                    // once per view. NaN shows " - " and parks the needles at 0.
                    case All:
                        if (!initialized) {
                            initialized = true;
                            altitudeLoader.setVisibility(View.INVISIBLE);
                            altitudeValue.setVisibility(View.VISIBLE);
                            unitText.setVisibility(View.VISIBLE);
                        }
                        if (Double.isNaN(altitude)) {
                            altitudeValue.setText(" - ");
                            rotateNeedles(0);
                        } else {
                            // Uses the bold, spanned format, while the side rows get plain text
                            // from formatAltitudeText.
                            altitudeValue.setText(presenter.formatAltitude(altitude));
                            rotateNeedles(altitude);
                        }

                        break;

                }
            }
        });
    }

    @Override
    public Context getViewContext() {
        // Returns null while the fragment is not attached to a host.
        return getContext();
    }

    @Override
    public boolean isViewAttached() {
        // Also requires bound views, so presenter calls that arrive before onCreateView are
        // dropped.
        return isAdded() && altitudeValue != null;
    }

    @Override
    public void showStatus(final TrendPeriod source, final SensorStatus status) {
        if (getActivity() == null) {
            return;
        }
        Log.d("MUSSOLINI", "onStatusChanged: AltitudeSource: " + source.name() + " SourceStatus: " + status);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // Only the four row sources are handled; a status for All matches no case and
                // changes nothing.
                switch (source) {
                    case Network:
                        updateNetwork(status);
                        break;
                    case GPS:
                        updateGps(status);
                        break;
                    case Sensor:
                        updateSensor(status);
                        break;
                    case LocationServices:
                        updateLocation(status);
                        break;
                }

            }
        });
    }

    /**
     * Only the GPS preference is checked here, while each other row needs two preferences on. The
     * value is made visible and the loader hidden first, and only CONNECTING reverses that.
     */
    private void updateGps(SensorStatus status) {
        if (!AppPreferences.isGpsAltitude(getViewContext())) {
            status = SensorStatus.NOT_AVAILABLE;
        }
        gpsValue.setVisibility(View.VISIBLE);
        gpsLoader.setVisibility(View.INVISIBLE);

        // For AVAILABLE, the dot stays orange while the text is still " - " and turns green once
        // showAltitude has written a number. LIMITED is handled exactly like NOT_AVAILABLE: the
        // text becomes " - " and the dot turns red.
        switch (status) {
            case AVAILABLE:
                if (gpsValue.getText().equals(" - ")){
                    gpsStatus.setImageResource(R.drawable.icon_orange_dot);
                }else {
                    gpsStatus.setImageResource(R.drawable.icon_green_dot);
                }
                break;
            case CONNECTING:
                gpsValue.setVisibility(View.INVISIBLE);
                gpsLoader.setVisibility(View.VISIBLE);
                gpsStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            case LIMITED:
            case NOT_AVAILABLE:
                gpsValue.setText(" - ");
                gpsStatus.setImageResource(R.drawable.icon_red_dot);
                break;
        }
    }

    private void updateLocation(SensorStatus status) {

        // The location row is forced to NOT_AVAILABLE when either of its two preferences is off.
        if (!AppPreferences.isNetworkAltitude(getViewContext()) || !AppPreferences.isNetworkNetworkAltitude(getViewContext())) {
            status = SensorStatus.NOT_AVAILABLE;
        }
        locationValue.setVisibility(View.VISIBLE);
        locationLoader.setVisibility(View.INVISIBLE);

        // Same handling as the GPS row, including LIMITED counting as not available.
        switch (status) {
            case AVAILABLE:
                if (locationValue.getText().equals(" - ")){
                    locationStatus.setImageResource(R.drawable.icon_orange_dot);
                }else {
                    locationStatus.setImageResource(R.drawable.icon_green_dot);
                }
                break;
            case CONNECTING:
                locationValue.setVisibility(View.INVISIBLE);
                locationLoader.setVisibility(View.VISIBLE);
                locationStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            case LIMITED:
            case NOT_AVAILABLE:
                locationValue.setText(" - ");
                locationStatus.setImageResource(R.drawable.icon_red_dot);
                break;
        }
    }

    private void updateNetwork(SensorStatus status) {
        // The network row is forced to NOT_AVAILABLE when either of its two preferences is off.
        if (!AppPreferences.isServicesAltitude(getViewContext()) || !AppPreferences.isServicesNetworkAltitude(getViewContext())) {
            status = SensorStatus.NOT_AVAILABLE;
        }
        networkValue.setVisibility(View.VISIBLE);
        networkLoader.setVisibility(View.INVISIBLE);


        switch (status) {
            case AVAILABLE:
                if (networkValue.getText().equals(" - ")){
                    networkStatus.setImageResource(R.drawable.icon_orange_dot);
                }else {
                    networkStatus.setImageResource(R.drawable.icon_green_dot);
                }
                break;
            case CONNECTING:
                networkValue.setVisibility(View.INVISIBLE);
                networkLoader.setVisibility(View.VISIBLE);
                networkStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            // Unlike GPS and location, LIMITED gives an orange dot and keeps a value that is
            // already shown; the loader appears only while the text is still " - ".
            case LIMITED:
                if (networkValue.getText().equals(" - ")){
                    networkValue.setVisibility(View.INVISIBLE);
                    networkLoader.setVisibility(View.VISIBLE);
                }else {
                    networkValue.setVisibility(View.VISIBLE);
                    networkLoader.setVisibility(View.INVISIBLE);
                }
                networkStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            case NOT_AVAILABLE:
                // Writing " - " here also makes a later AVAILABLE status show an orange dot until
                // showAltitude writes a number.
                networkValue.setText(" - ");
                networkStatus.setImageResource(R.drawable.icon_red_dot);
                break;
        }
    }

    private void updateSensor(SensorStatus status) {
        // The sensor row follows the same rules as the network row, including its LIMITED
        // handling, and both sensor preferences must be on.
        if (!AppPreferences.isSensorAltitude(getViewContext()) || !AppPreferences.isSensorNetworkAltitude(getViewContext())) {
            status = SensorStatus.NOT_AVAILABLE;
        }
        sensorValue.setVisibility(View.VISIBLE);
        sensorLoader.setVisibility(View.INVISIBLE);

        switch (status) {
            case AVAILABLE:
                if (sensorValue.getText().equals(" - ")){
                    sensorStatus.setImageResource(R.drawable.icon_orange_dot);
                }else {
                    sensorStatus.setImageResource(R.drawable.icon_green_dot);
                }
                break;
            case CONNECTING:
                sensorValue.setVisibility(View.INVISIBLE);
                sensorLoader.setVisibility(View.VISIBLE);
                sensorStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            case LIMITED:
                if (sensorValue.getText().equals(" - ")){
                    sensorValue.setVisibility(View.INVISIBLE);
                    sensorLoader.setVisibility(View.VISIBLE);
                }else {
                    sensorValue.setVisibility(View.VISIBLE);
                    sensorLoader.setVisibility(View.INVISIBLE);
                }
                sensorStatus.setImageResource(R.drawable.icon_orange_dot);
                break;
            case NOT_AVAILABLE:
                sensorValue.setText(" - ");
                sensorStatus.setImageResource(R.drawable.icon_red_dot);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each row passes its own fixed help type to the presenter; clicks on any other view do
        // nothing.
        switch (view.getId())
        {
            case R.id.altitude_sensor_layout:
                presenter.showHelp(6);
                break;
            case R.id.altitude_network_layout:
                presenter.showHelp(8);
                break;
            case R.id.altitude_gps_layout:
                presenter.showHelp(5);
                break;
            case R.id.altitude_location_layout:
                presenter.showHelp(7);
                break;
        }
    }
}
