/*
 * Shows barometric pressure from either the phone sensor or the network, with gauge needles, a
 * calibration difference and a history chart, and passes user actions to a BarometerPresenter
 * through the BarometerView callbacks. The presenter is built in onCreate, and views are bound in
 * onCreateView before presenter.refresh runs, so callbacks that arrive later find the views set.
 * Most callbacks check getActivity and then post their work with runOnUiThread, so the views
 * change later on the main thread. Sentinel pressures (BarometerSensor.unsetValue, -9999, -9998)
 * choose between a number, a " - " placeholder and a loader. The last* fields, chartExpanded and
 * chartReady are shared state that let later calls skip repeated work or block overlapping chart
 * toggles. Chart type and collapsed state are kept in SharedPreferences so they survive restarts.
 */
package app.barometer.presenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranotia.barometer.views.ExaV2ChartView;
import com.dranotia.barometersensor.R;

import app.barometer.AppPreferences;
import app.barometer.UnitConverter;
import app.data.BarometerSensor;
import app.data.DataAccess;
import common.LocationUtils;
import app.model.Selection;
import app.model.WeightedSample;
import pressure.AltitudeMode;
import pressure.PressureSource;
import model.PressureUnit;
import model.SensorStatus;
import app.ui.ChartTypeAdapter;

import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * layout file for the fragment: fragment_barometer.xml
 */

public class BarometerFragment extends Fragment implements BarometerView, View.OnClickListener {

    /**
     * Both value views are written only from runnables posted by updateBarometerPressure and
     * updateNetworkPressure or by showSourceStatus, and showSourceStatus reads their text back,
     * where the " - " placeholder decides whether the loader or the value is shown.
     */
    public TextView barometerPressureValueTv;
    public TextView networkPressureValueTv;
    private final String logTag = "BarometerFragment";
    /**
     * Set in onCreate. Methods that may run before that, or after a failed start, return early on
     * null, while refreshSource, showPressure and onOptionsItemSelected use it without a check.
     */
    private BarometerPresenter presenter;
    private ImageView sensorTypeImg;
    private TextView chartNoDataTv;
    private RelativeLayout mainBottomView, barometerPressureLayout, networkPressureLayout, addressLayout;
    private View mainContainer;
    /**
     * needleImg follows the active source's pressure and calibrateImg follows the calibration
     * display. Both turn through ViewPropertyAnimator rotation, clamped to plus or minus 150.
     */
    private ImageView needleImg, calibrateImg, scaleImg, networkSwitchBtn, barometerSwitchBtn, networkTypeImg,networkStatusImg, barometerStatusImg, pressureChangeImg;
    private LinearLayout calibrationLayout;
    private TextView calibrationValueTv, calibrationDateTv, pressureUnitTv, addressTv;
    private Button mapsShowHideChartBtn;
    private ImageView mapsShowHideImg, pressureWarningBtn, barometerTypeImg;
    private ExaV2ChartView chartView;
    /**
     * chartExpanded records which way the next toggleChart call goes, and toggleChart flips it on
     * every accepted call.
     */
    private boolean chartExpanded;
    /**
     * Set false when a bottom-view animation starts and true again on end or cancel, so a tap
     * during the animation is ignored.
     */
    private boolean chartReady;
    private ProgressBar chartLoader, barometerPressureLoader,networkPressureLoader;
    private ChartTypeAdapter chartTypeAdapter;
    private AppCompatSpinner chartTypeSpinner;
    private ImageView chartTypeSpinnerArrow;
    private View networkPressureView,barometerPressureView;
    /**
     * The pressure and unit that updateCalibrateNeedle last drew, compared on the next call to
     * skip a rotation that would change nothing.
     */
    private BigDecimal lastCalibrateValue = new BigDecimal("0");
    private PressureUnit lastPressureUnit;
    /**
     * Null until applyChartMode first runs, so that first call never reloads history.
     */
    private AltitudeMode lastAltitudeMode;

    /**
     * Animates the unit label's text size between two pixel sizes. The size unit
     * TypedValue.COMPLEX_UNIT_PX matches the pixel values that getDimension returns.
     */
    private void animateTextSize(long millis, float textSize, float endSize) {
        // ofFloat hands boxed Float values from textSize to endSize over millis milliseconds, and
        // each step is written to pressureUnitTv.
        ValueAnimator animator = ValueAnimator.ofFloat(textSize, endSize);
        animator.setDuration(millis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                float animatedValue = (Float) valueAnimator.getAnimatedValue();
                pressureUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);

            }
        });
        animator.start();
    }

    private void applyChartMode() {
        // Can be called from onResume and refreshView, so a fragment without a presenter does
        // nothing here.
        if(presenter== null) {
            return;
        }

        // History reloads only when the mode differs from the one seen at the previous call, for
        // example STATION then SEA_LEVEL. The first call, with lastAltitudeMode null, does not
        // reload.
        if (lastAltitudeMode != null && lastAltitudeMode != presenter.getPressureMode()) {
            presenter.loadHistory();
        }
        // Any mode other than the two listed leaves the sensor type icon as it was.
        switch (presenter.getPressureMode()) {
            case STATION:
                hideSensorTypeIcon();
                break;
            case SEA_LEVEL:
                showSensorTypeIcon();
                break;
        }

        // Stored after the switch so the next call compares against the mode now shown.
        lastAltitudeMode = presenter.getPressureMode();
    }

    /**
     * Must run before anything else reads a view field. onCreateView calls it right after
     * inflating, and presenter.refresh follows.
     */
    private void bindViews(@NonNull ViewGroup root) {
        chartNoDataTv = root.findViewById(R.id.chart_no_data_tv);
        pressureWarningBtn = root.findViewById(R.id.presssure_warning_btn);
        pressureWarningBtn.setOnClickListener(this);
        calibrationLayout = root.findViewById(R.id.calibration_layout);
        calibrationLayout.setOnClickListener(this);
        addressLayout = root.findViewById(R.id.address_layout);
        addressLayout.setOnClickListener(this);
        calibrationValueTv = root.findViewById(R.id.calibration_value_tv);
        calibrationDateTv = root.findViewById(R.id.calibration_date_tv);
        addressTv = root.findViewById(R.id.barometer_address_tv);
        mapsShowHideChartBtn = root.findViewById(R.id.maps_show_hide_chart_btn);
        scaleImg = root.findViewById(R.id.fragment_barometer_scale_img_view);
        needleImg = root.findViewById(R.id.fragment_barometer_needle_img_view);
        calibrateImg = root.findViewById(R.id.fragment_barometer_calibrate_img_view);
        barometerPressureValueTv = root.findViewById(R.id.barometer_pressure_value_tv);
        networkPressureValueTv = root.findViewById(R.id.network_pressure_value_tv);
        networkPressureView = root.findViewById(R.id.network_pressure_view);
        barometerPressureView = root.findViewById(R.id.barometer_pressure_view);
        barometerPressureLoader = root.findViewById(R.id.barometer_pressure_loader);
        networkPressureLoader = root.findViewById(R.id.network_pressure_loader);
        mapsShowHideImg = root.findViewById(R.id.maps_show_hide_img_view);
        barometerStatusImg = root.findViewById(R.id.pressure_barometer_status_img_view);
        networkStatusImg = root.findViewById(R.id.pressure_network_status_img_view);
        // MULTIPLY with colorWhite tints the scale and needle drawables by that resource colour.
        scaleImg.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.MULTIPLY);
        needleImg.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.MULTIPLY);
        pressureUnitTv = root.findViewById(R.id.pressure_unit);
        barometerTypeImg = root.findViewById(R.id.fragment_barometer_type_img_view);
        barometerPressureLayout = root.findViewById(R.id.layout_barometer_pressure);
        barometerPressureLayout.setOnClickListener(this);
        networkPressureLayout = root.findViewById(R.id.layout_network_pressure);
        networkPressureLayout.setOnClickListener(this);
        sensorTypeImg = root.findViewById(R.id.pressure_sensor_type_img);
        networkTypeImg = root.findViewById(R.id.pressure_network_type_img);
        mainBottomView = root.findViewById(R.id.main_bottom_view);
        mainContainer = root.findViewById(R.id.main_container);
        chartView = root.findViewById(R.id.chart_view);
        chartLoader = root.findViewById(R.id.chart_loader);
        chartTypeSpinner = root.findViewById(R.id.chart_type_spinner);
        chartTypeSpinnerArrow = root.findViewById(R.id.chart_type_spinner_arrow);
        chartTypeSpinnerArrow.setOnClickListener(this);
        barometerSwitchBtn =root.findViewById(R.id.pressure_barometer_switch_btn);
        barometerSwitchBtn.setOnClickListener(this);
        networkSwitchBtn = root.findViewById(R.id.pressure_network_switch_btn);
        networkSwitchBtn.setOnClickListener(this);
        pressureChangeImg = root.findViewById(R.id.pressure_change_img);
        // Stays hidden until showCalibratedPressure gets a difference within range.
        pressureChangeImg.setVisibility(View.GONE);


        // Kept last in the binding sequence because it uses mapsShowHideChartBtn, chartView,
        // chartTypeSpinner and mapsShowHideImg, which are all bound above.
        setupChartControls();

        // Takes the stored source preference. showSource posts the UI update, so it runs after
        // this method returns.
        showSource(AppPreferences.getPressureSource(getContext()));
    }

    private void enlargeUnits(long millis) {
        // Grows the unit label from the normal to the larger dimension. toggleChart calls it when
        // the chart collapses and more room is free.
        animateTextSize(millis, getResources().getDimension(R.dimen.units_text_size), getResources().getDimension(R.dimen.units_text_size_bigger));
    }

    @Override
    public boolean canReset() {
        // isAdded is tested first, so getActivity is attached when isFinishing is called on it.
        return isAdded() && !getActivity().isFinishing() && getContext() != null;
    }

    private boolean isLocationPermissionMissing() {
        // A detached fragment reports false, so a missing activity is not treated as a missing
        // permission.
        return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
    }

    private void loadCalibration() {
        // Both readings come from the DataAccess singleton, and each null reading is simply
        // skipped.
        Selection networkReading = DataAccess.getInstance().getNetworkReading();
        Selection barometerReading = DataAccess.getInstance().getBarometerReading();

        if (networkReading != null && presenter != null) {
            // The network reading is shown without the calibration offset.
            this.updateNetworkPressure(presenter.roundPressure(networkReading.pressure), true);
        }

        if (barometerReading != null && presenter != null) {
            // The offset defaults to 0 and is added after rounding. For example, a rounded 1013.2
            // with an offset of 1.5 is shown as 1014.7.
            float calibrationOffset = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getFloat("calibration_preference", 0.0F);
            double pressure = presenter.roundPressure(barometerReading.pressure) + calibrationOffset;
            this.updateBarometerPressure(pressure, true);
        }

    }

    /**
     * Updates the calibration area from the active source. A pressure at or below unsetValue
     * shows "no data" instead.
     */
    private void refreshPressure() {

        if(presenter == null) {
            return;
        }

        // Reads the pressure and timestamp the presenter holds for the active source, not any
        // value passed in by a caller.
        if (presenter.getSource() == PressureSource.Sensor) {
            double pressure = presenter.getSensorPressure();
            long timestamp = presenter.getSensorTimestamp();
            // The test is strict, so a pressure equal to unsetValue counts as no data, the same as
            // anything below it.
            if (pressure > BarometerSensor.unsetValue) {
                showCalibratedPressure(pressure, timestamp);
            } else {
                showNoData();
            }
        } else {
            double pressure = presenter.getNetworkPressure();
            long timestamp = presenter.getNetworkTimestamp();
            if (pressure > BarometerSensor.unsetValue) {
                showCalibratedPressure(pressure, timestamp);
            } else {
                showNoData();
            }
        }
    }

    private void rotateNeedle(double pressure, boolean shouldAnimate) {
        // clearAnimation stops only a view Animation. The ViewPropertyAnimator rotation below
        // replaces any running rotation on its own.
        needleImg.clearAnimation();
        // The hPa value is first converted to the user's unit, and the presenter then turns that
        // into the rotation used below.
        float convertedPressure = presenter.convertPressureUnits(UnitConverter.convertPressureFromHpa(getViewContext(), pressure));
        // clamp the needle to the ends of the scale
        if (Math.abs(convertedPressure) > 150.0f) {
            if (convertedPressure > 0.0f) {
                convertedPressure = 150.0f;
            } else {
                convertedPressure = -150.0f;
            }
        }
        // 750 ms when animating. A duration of 0 makes the needle jump straight to its angle.
        long durationMillis = 750L;
        // animate() starts by itself on the next frame. The getAnimation branch only concerns a
        // separate Animation that may already be set on the view.
        needleImg.animate().rotation(convertedPressure).setDuration(shouldAnimate ? durationMillis : 0L);
        if (needleImg.getAnimation() != null) {
            needleImg.getAnimation().setFillAfter(true);
            needleImg.getAnimation().start();
        }
    }

    private void selectChartRange(AppPreferences.ChartType type) {
        // The spinner indices 0 to 4 must match the positions handled by the listener in
        // setupChartControls and the order of chart_type_entries.
        switch (type) {
            case TYPE_1_DAY:
                chartTypeSpinner.setSelection(0);
                chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_1_DAY);
                // The cast applies to 1000, so the whole product is a long. 86,400,000 ms is one
                // day, and the six-month value of 16,070,400,000 ms would overflow an int.
                chartView.setRangeInTime((long) 1000 * 3600 * 24 /* one day */);
                break;
            case TYPE_3_DAYS:
                chartTypeSpinner.setSelection(1);
                chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_3_DAYS);
                chartView.setRangeInTime((long) 1000 * 3600 * 24 * 3 /* 3 days */);
                break;
            case TYPE_1_MONTH:
                chartTypeSpinner.setSelection(2);
                chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_1_MONTH);
                chartView.setRangeInTime((long) 1000 * 3600 * 24 *  31/* 1 month */);
                break;
            case TYPE_3_MONTHS:
                chartTypeSpinner.setSelection(3);
                chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_3_MONTHS);
                // Three 31-day months are 93 days, or 8,035,200,000 ms.
                chartView.setRangeInTime((long) 1000 * 3600 * 24 * 31 * 3 /* 3 months */);
                break;
            case TYPE_6_MONTHS:
                chartTypeSpinner.setSelection(4);
                chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_6_MONTHS);
                chartView.setRangeInTime((long) 1000 * 3600 * 24 * 31 * 6 /* 6 months */);
                break;
        }
    }

    private void shrinkUnits(long millis) {
        // The reverse of enlargeUnits, used when the chart expands again.
        animateTextSize(millis, getResources().getDimension(R.dimen.units_text_size_bigger), getResources().getDimension(R.dimen.units_text_size));
    }

    @Override
    public void showPressure(final PressureSource source, final AltitudeMode mode, final double pressure) {

        // The pressure is rounded by the presenter before display. The mode argument is used only
        // in the log line.
        if (source == PressureSource.Sensor) {
            this.updateBarometerPressure(this.presenter.roundPressure(pressure), true);
        } else {
            this.updateNetworkPressure(this.presenter.roundPressure(pressure), true);
        }

        // Also refreshes the calibration area, from the presenter's stored pressure for the active
        // source rather than from the argument.
        refreshPressure();

        Log.d(this.logTag, source.name() + " " + mode + " pressure: " + pressure);

    }

    private void showNoData() {
        // A detached fragment has no activity to post to, so the update is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, because the fragment can detach between
                // posting and running.
                if (getContext() != null) {
                    calibrateImg.setVisibility(View.GONE);
                    calibrationValueTv.setText(getString(R.string.no_data));
                    calibrationDateTv.setText("");
                    pressureChangeImg.setVisibility(View.GONE);
                }
            }
        });
    }

    public void refreshSource() {
        // Assumes the presenter exists, since there is no null check here.
        updateSourceUi(presenter.getSource());
    }

    private void updateSourceUi(PressureSource source) {
        if (source == PressureSource.Sensor) {
            // In STATION mode the sensor side shows the barometer icons and hides the sensor type
            // icon. In any other mode it shows phone icons and the sensor type icon.
            if (AppPreferences.getPressureType(getViewContext()) == AltitudeMode.STATION) {
                barometerTypeImg.setImageResource(R.drawable.ic_barometer_pressure_white);
                barometerSwitchBtn.setImageResource(R.drawable.ic_barometer_pressure_info_white);
                hideSensorTypeIcon();

            } else {
                barometerTypeImg.setImageResource(R.drawable.ic_phone);
                barometerSwitchBtn.setImageResource(R.drawable.ic_phone_info_white);
                showSensorTypeIcon();
            }
            networkSwitchBtn.setImageResource(R.drawable.ic_network_pressure_info);
            barometerPressureLayout.setBackgroundResource(R.drawable.button_left_active);
            networkPressureLayout.setBackgroundResource(R.drawable.button_right_inactive);
            // The white variant marks the active side and the plain one the inactive side, swapped
            // in the network branch below.
            sensorTypeImg.setImageResource(R.drawable.sea_level_white);
            networkTypeImg.setImageResource(R.drawable.sea_level);

            // Text colours change only while a context is available to resolve them.
            if (getContext() != null) {
                networkPressureValueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextInactive));
                barometerPressureValueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }

            // Sensor values are redrawn only while the sensor is listening, whereas the network
            // branch always redraws.
            if (BarometerSensor.getInstance(getContext()).isListening()) {
                refreshPressureDisplay();
            }


        } else {
            barometerTypeImg.setImageResource(R.drawable.ic_network_pressure);
            // The sensor-side help button keeps its mode-based icon, only in the non-white
            // variant.
            if (AppPreferences.getPressureType(getViewContext()) == AltitudeMode.STATION) {
                barometerSwitchBtn.setImageResource(R.drawable.ic_barometer_pressure_info);
            } else {
                barometerSwitchBtn.setImageResource(R.drawable.ic_phone_info);
            }
            networkSwitchBtn.setImageResource(R.drawable.ic_network_pressure_info_white);
            barometerPressureLayout.setBackgroundResource(R.drawable.button_left_inactive);
            networkPressureLayout.setBackgroundResource(R.drawable.button_right_active);
            sensorTypeImg.setImageResource(R.drawable.sea_level);
            networkTypeImg.setImageResource(R.drawable.sea_level_white);
            if (getContext() != null) {
                barometerPressureValueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextInactive));
                networkPressureValueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }
            refreshPressureDisplay();
        }
    }

    public void setupChartControls() {
        // Both flags are set true first, so if the stored preference says hidden, the toggleChart
        // call below takes its collapse path.
        this.chartExpanded = true;
        this.chartReady = true;
        this.mapsShowHideChartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // false asks for the animated toggle.
                BarometerFragment.this.toggleChart(false);
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        if (preferences.getBoolean("hide_elevation_chart", false)) {
            // The immediate flag gives zero-length animations, so a chart saved as hidden is
            // restored collapsed without visible movement.
            this.toggleChart(true);
        }

        // Gives the adapter full and short label arrays, whose order must match the position cases
        // below.
        this.chartTypeAdapter = new ChartTypeAdapter(
                this.getContext(),
                R.id.spinner_item_tv,
                this.getResources().getStringArray(R.array.chart_type_entries),
                this.getResources().getStringArray(R.array.chart_type_entries_short));
        this.chartTypeSpinner.setAdapter(chartTypeAdapter);
        // Syncs the spinner and chart to the stored chart type before the listener is attached.
        selectChartRange(AppPreferences.getChartType(getContext()));
        this.chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each position stores its chart type, sets the time range and sets the chart
                // mode, with values matching selectChartRange for the same index.
                switch (position) {
                    case 0:
                        AppPreferences.setChartType(BarometerFragment.this.getContext(), AppPreferences.ChartType.TYPE_1_DAY);
                        BarometerFragment.this.chartView.setRangeInTime((long) 1000 * 3600 * 24 /* one day */);
                        BarometerFragment.this.chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_1_DAY);
                        break;
                    case 1:
                        AppPreferences.setChartType(BarometerFragment.this.getContext(), AppPreferences.ChartType.TYPE_3_DAYS);
                        BarometerFragment.this.chartView.setRangeInTime((long) 1000 * 3600 * 24 * 3 /* 3 days */);
                        BarometerFragment.this.chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_3_DAYS);
                        break;
                    case 2:
                        AppPreferences.setChartType(BarometerFragment.this.getContext(), AppPreferences.ChartType.TYPE_1_MONTH);
                        BarometerFragment.this.chartView.setRangeInTime((long) 1000 * 3600 * 24 * 31 /* one month */);
                        BarometerFragment.this.chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_1_MONTH);
                        break;
                    case 3:
                        AppPreferences.setChartType(BarometerFragment.this.getContext(), AppPreferences.ChartType.TYPE_3_MONTHS);
                        BarometerFragment.this.chartView.setRangeInTime((long) 1000 * 3600 * 24 * 31 * 3 /* one month * 3 */);
                        BarometerFragment.this.chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_3_MONTHS);
                        break;
                    case 4:
                        AppPreferences.setChartType(BarometerFragment.this.getContext(), AppPreferences.ChartType.TYPE_6_MONTHS);
                        BarometerFragment.this.chartView.setRangeInTime((long) 1000 * 3600 * 24 * 31 * 6 /* one month * 6 */);
                        BarometerFragment.this.chartView.setChartMode(ExaV2ChartView.ChartMode.MODE_6_MONTHS);
                        break;
                }

                // Runs after the preference write, for every position including ones not matched
                // above.
                presenter.loadHistory();

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void toggleChart(final boolean immediate) {
        // Rejects taps while a previous toggle is still animating.
        if (!this.chartReady) {
            return;
        }

        // Pixel heights of the chart area, plus the base margin kept below the main container when
        // the chart is collapsed.
        final int chartHeight = getResources().getDimensionPixelSize(R.dimen.map_chart_layout_height);
        final int chartHeightWhole = getResources().getDimensionPixelSize(R.dimen.map_chart_layout_height_whole);
        final int marginBig = getResources().getDimensionPixelSize(R.dimen.map_chart_margin_big);


        // The editor is filled in whichever branch runs and applied at the end.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();

        // Collapse path, taken when the chart is currently shown.
        if (this.chartExpanded) {
            this.mapsShowHideImg.setImageResource(R.drawable.collapse);

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();

                    // The margin shrinks from marginBig + chartHeight to marginBig. For example,
                    // with chartHeight 200 and marginBig 16, at interpolatedTime 0.5 it is 16 +
                    // 200 - 100 = 116.
                    layoutParams.bottomMargin = (int) (marginBig + (chartHeight - (chartHeight * interpolatedTime)));

                    mainContainer.setLayoutParams(layoutParams);

                    Log.d("BarometerSensor","2Main container margin: " + (int) (chartHeightWhole * interpolatedTime));
                }
            };
            // 300 ms normally, or 0 when restoring state immediately.
            a.setDuration( immediate ? 0 : 300 );

            mainContainer.startAnimation(a);

            // translationYBy is relative, so collapse and expand must alternate for the bottom
            // view to return to its start. chartExpanded keeps that alternation.
            this.mainBottomView.animate().setDuration( immediate ? 0 : 300 ).translationYBy(chartHeight).setListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                    BarometerFragment.this.chartReady = true;
                }

                public void onAnimationEnd(Animator animator) {
                    BarometerFragment.this.chartReady = true;
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                    // Blocks further toggles and grows the unit label over the same duration as
                    // the slide.
                    BarometerFragment.this.chartReady = false;
                    BarometerFragment.this.enlargeUnits(immediate ? 0 : 300);
                }
            });
            // The flag flips as soon as the animation is requested, not when it ends, and the
            // hidden state is saved for setupChartControls to restore.
            this.chartExpanded = false;
            editor.putBoolean("hide_elevation_chart", true);
        } else {
            // Expand path, taken when the chart is currently collapsed.
            this.mapsShowHideImg.setImageResource(R.drawable.expand);

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();

                    // The margin grows from 0 to chartHeightWhole as interpolatedTime goes from 0
                    // to 1.
                    layoutParams.bottomMargin = (int) (chartHeightWhole * interpolatedTime);

                    mainContainer.setLayoutParams(layoutParams);

                    Log.d("BarometerSensor","Main container margin: " + (int) (chartHeightWhole * interpolatedTime));
                }
            };
            a.setDuration( immediate ? 0 : 300 );

            mainContainer.startAnimation(a);

            // Slides the bottom view back up by the same map_chart_layout_height that the collapse
            // path moved it down.
            this.mainBottomView.animate().setDuration( immediate ? 0 : 300 ).translationYBy(-getResources().getDimensionPixelSize(R.dimen.map_chart_layout_height)).setListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                    BarometerFragment.this.chartReady = true;
                }

                public void onAnimationEnd(Animator animator) {
                    BarometerFragment.this.chartReady = true;
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                    // Blocks further toggles and shrinks the unit label back over the same
                    // duration.
                    BarometerFragment.this.chartReady = false;
                    BarometerFragment.this.shrinkUnits(immediate ? 0 : 300);
                }
            });
            this.chartExpanded = true;
            editor.putBoolean("hide_elevation_chart", false).apply();
        }
        // apply writes the preference asynchronously, so the UI does not wait on disk.
        editor.apply();
    }

    private void updateUnits() {
        // Chart unit codes run 0 to 3 in the order hPa, mBar, inHG, mmHG. A unit matched by no
        // case leaves 0, the hPa code.
        int chartUnit = 0;
        switch (AppPreferences.getPressureUnits(getContext())) {
            case hPa:
                chartUnit = 0;
                // hPa and mBar share the same scale drawable, while inHG and mmHG each have their
                // own.
                scaleImg.setImageResource(R.drawable.bar_tarcza);
                pressureUnitTv.setText(getString(R.string.hpa));
                break;
            case mBar:
                chartUnit = 1;
                scaleImg.setImageResource(R.drawable.bar_tarcza);
                pressureUnitTv.setText(getString(R.string.mbar));
                break;
            case inHG:
                chartUnit = 2;
                scaleImg.setImageResource(R.drawable.bar_tarcza_in);
                pressureUnitTv.setText(getString(R.string.in_hg));
                break;
            case mmHG:
                chartUnit = 3;
                scaleImg.setImageResource(R.drawable.bar_tarcza_hg);
                pressureUnitTv.setText(getString(R.string.mmhg));
                break;
        }
        // The chart gets the code after the scale and label so all three show the same unit.
        chartView.setUnit(chartUnit);
    }

    @Override
    public void showMessage(final String message) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a message that arrives before bindViews has set addressTv.
                if (addressTv != null) {
                    addressTv.setText(message);
                }
            }
        });
    }

    @Override
    public boolean isViewAttached() {
        // mainContainer is set only in bindViews, so this is false before onCreateView has bound
        // the views.
        if (!isAdded() || mainContainer == null) {
            return false;
        }
        return true;
    }

    @Override
    public Context getViewContext() {
        // Returns null once the fragment is detached, and callers such as UnitConverter get that
        // value as is.
        return getContext();
    }

    @Override
    public void showSourceStatus(final PressureSource source, final SensorStatus status) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Network status: CONNECTING and a " - " placeholder under AVAILABLE show the
                // loader with an orange dot, NOT_AVAILABLE shows " - " with a red dot, and LIMITED
                // shows the value with an orange dot.
                if (source == PressureSource.Network) {
                    switch (status) {
                        case CONNECTING:
                            networkPressureView.setVisibility(View.GONE);
                            networkPressureLoader.setVisibility(View.VISIBLE);
                            networkStatusImg.setImageResource(R.drawable.icon_orange_dot);
                            break;
                        case NOT_AVAILABLE:
                            networkPressureValueTv.setText(" - ");
                            networkStatusImg.setImageResource(R.drawable.icon_red_dot);
                            networkPressureView.setVisibility(View.VISIBLE);
                            networkPressureLoader.setVisibility(View.GONE);
                            break;
                        case AVAILABLE:
                            // Any hyphen in the shown text sends AVAILABLE to the loader state
                            // instead of the green dot.
                            if(networkPressureValueTv.getText().toString().contains("-")){
                                networkStatusImg.setImageResource(R.drawable.icon_orange_dot);
                                networkPressureView.setVisibility(View.GONE);
                                networkPressureLoader.setVisibility(View.VISIBLE);
                            } else {
                            networkStatusImg.setImageResource(R.drawable.icon_green_dot);
                            networkPressureView.setVisibility(View.VISIBLE);
                            networkPressureLoader.setVisibility(View.GONE);
                            }
                            break;
                        case LIMITED:
                            networkPressureView.setVisibility(View.VISIBLE);
                            networkPressureLoader.setVisibility(View.GONE);
                            networkStatusImg.setImageResource(R.drawable.icon_orange_dot);
                            break;
                    }
                    // Checked after the switch, so a missing location permission overrides any
                    // status with " - " and a red dot.
                    if (isLocationPermissionMissing()) {
                        networkPressureValueTv.setText(" - ");
                        networkStatusImg.setImageResource(R.drawable.icon_red_dot);
                        networkPressureLoader.setVisibility(View.GONE);
                        networkPressureValueTv.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Sensor status follows the same scheme as the network side, and also switches
                    // the value text's own visibility.
                    switch (status) {
                        case CONNECTING:
                            // An exact " - " placeholder means no reading has been shown yet, so
                            // the loader appears. Otherwise the last value stays visible while
                            // connecting.
                            if(barometerPressureValueTv.getText().equals(" - ")){
                                barometerPressureView.setVisibility(View.GONE);
                                barometerPressureLoader.setVisibility(View.VISIBLE);
                                barometerPressureValueTv.setVisibility(View.VISIBLE);
                            }else{
                                barometerPressureView.setVisibility(View.VISIBLE);
                                barometerPressureLoader.setVisibility(View.GONE);
                                barometerPressureValueTv.setVisibility(View.VISIBLE);
                            }
                            barometerPressureValueTv.setVisibility(View.VISIBLE);
                            barometerStatusImg.setImageResource(R.drawable.icon_orange_dot);
                            break;
                        case NOT_AVAILABLE:
                            barometerPressureValueTv.setText(" - ");
                            barometerStatusImg.setImageResource(R.drawable.icon_red_dot);
                            barometerPressureView.setVisibility(View.VISIBLE);
                            barometerPressureLoader.setVisibility(View.GONE);
                            barometerPressureValueTv.setVisibility(View.VISIBLE);
                            break;
                        case AVAILABLE:
                            barometerStatusImg.setImageResource(R.drawable.icon_green_dot);
                            // The green dot set above is replaced by orange when the text still
                            // shows the placeholder.
                            if(barometerPressureValueTv.getText().toString().contains("-")){
                                barometerStatusImg.setImageResource(R.drawable.icon_orange_dot);
                                barometerPressureView.setVisibility(View.GONE);
                                barometerPressureLoader.setVisibility(View.VISIBLE);
                                barometerPressureValueTv.setVisibility(View.GONE);
                            } else {
                                barometerStatusImg.setImageResource(R.drawable.icon_green_dot);
                                barometerPressureView.setVisibility(View.VISIBLE);
                                barometerPressureLoader.setVisibility(View.GONE);
                                barometerPressureValueTv.setVisibility(View.VISIBLE);

                            }
                            break;
                        case LIMITED:
                            barometerStatusImg.setImageResource(R.drawable.icon_orange_dot);
                            barometerPressureValueTv.setVisibility(View.VISIBLE);
                            barometerPressureView.setVisibility(View.VISIBLE);
                            barometerPressureLoader.setVisibility(View.GONE);
                            break;
                    }

                }
            }
        });
    }

    private void updateChartRangeAccess() {
        // Either check is enough to unlock choosing the chart range.
        if (AppPreferences.isTemporaryPremium(getContext()) || LocationUtils.isPremium(getContext())) {
            this.chartTypeSpinnerArrow.setVisibility(View.VISIBLE);
            this.chartTypeSpinner.setEnabled(true);
        } else {
            chartTypeSpinnerArrow.setVisibility(View.GONE);
            chartTypeSpinner.setEnabled(false);
            // Without access both the stored and the displayed chart range are forced back to one
            // day, and the spinner is disabled.
            AppPreferences.setChartType(this.getContext(), AppPreferences.ChartType.TYPE_1_DAY);
            selectChartRange(AppPreferences.ChartType.TYPE_1_DAY);
        }
    }

    @Override
    public void refreshView() {
        // The same refresh sequence that onResume starts with, without the calibration and
        // range-access steps.
        updateUnits();
        applyChartMode();
        if (presenter != null) {
            updateSourceUi(presenter.getSource());
        }
    }

    public void hideSensorTypeIcon() {
        // Uses sensorTypeImg without a check, so it needs bindViews to have run.
        sensorTypeImg.setVisibility(View.GONE);
    }

    public void showSensorTypeIcon() {
        sensorTypeImg.setVisibility(View.VISIBLE);
    }

    public void refreshPressureDisplay() {
        if (presenter == null) {
            return;
        }
        if (presenter.getSource() == PressureSource.Sensor) {
            // The sensor path also refreshes the calibration area, while the network path below
            // does not.
            this.updateBarometerPressure(this.presenter.roundPressure(this.presenter.getCurrentPressure()), true);
            refreshPressure();
        } else {
            this.updateNetworkPressure(this.presenter.roundPressure(this.presenter.getCurrentPressure()), true);
        }
    }

    /**
     * unsetValue or -9999 shows " - ", and -9998 shows the loader. Any other value is formatted,
     * and it moves the needle only while Network is the active source.
     */
    public void updateNetworkPressure(final double pressure, final boolean animate) {
        if (getActivity() == null) {
            return;
        }

        // Logs before the activity check's post, on the calling thread.
        Log.d("BarometerSensor", "Should update network pressure");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Sentinels are compared exactly as doubles, so only those exact values take the
                // placeholder or loader branches.
                if (pressure == BarometerSensor.unsetValue || pressure == -9999.0d) {
                    networkPressureValueTv.setText(" - ");
                } else if (pressure == -9998.0d) {
                    networkPressureLoader.setVisibility(View.VISIBLE);
                    networkPressureView.setVisibility(View.GONE);

                } else {
                    networkPressureLoader.setVisibility(View.GONE);
                    networkPressureView.setVisibility(View.VISIBLE);
                    // The presenter turns the hPa value into display text in the user's unit.
                    networkPressureValueTv.setText(presenter.formatPressureText(pressure));
                    // Only the active source moves the main needle, so a reading for the inactive
                    // source updates only its text.
                    if (presenter.getSource() == PressureSource.Network) {
                        rotateNeedle(pressure, animate);
                    }

                }
            }
        });

    }

    /**
     * Any value below -100, or equal to unsetValue, shows the loader instead of a number. The
     * needle moves only while Sensor is the active source.
     */
    public void updateBarometerPressure(final double pressure, final boolean animate) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This catches every negative sentinel, including -9999 and -9998, and shows the
                // loader instead of a number.
                if (pressure < -100.0d || pressure == BarometerSensor.unsetValue) {
                    barometerPressureLoader.setVisibility(View.VISIBLE);
                    barometerPressureView.setVisibility(View.GONE);
                } else if (pressure == -9998.0d) {
                    barometerPressureLoader.setVisibility(View.VISIBLE);
                    barometerPressureView.setVisibility(View.GONE);
                } else {
                    barometerPressureLoader.setVisibility(View.GONE);
                    barometerPressureView.setVisibility(View.VISIBLE);

                    barometerPressureValueTv.setVisibility(View.VISIBLE);
                    // The presenter formats the text only while a context is still attached.
                    if (getContext() != null) {
                        barometerPressureValueTv.setText(presenter.formatPressureText(pressure)
                        );
                    }
                    // The needle moves only when the sensor is the active source, mirroring
                    // updateNetworkPressure.
                    if (presenter.getSource() == PressureSource.Sensor) {
                        rotateNeedle(pressure, animate);
                    }
                }
            }
        });
    }

    @Override
    public void showCalibratedPressure(final double pressure, final long timestamp) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because it runs later on the UI thread.
                if (presenter == null) {
                    return;
                }

                // The calibration needle turns before the range check, so it moves even when the
                // text below is left unchanged.
                updateCalibrateNeedle(pressure);
                // The presenter computes the difference, and its sign sets the arrow. For example,
                // 2.3 gives a green arrow and -1.1 a red one.
                double differenceValueHpa = presenter.getPressureDifference(pressure);
                if (Math.abs(differenceValueHpa) < 500)  // ignore invalid reading
                {
                    calibrationValueTv.setText(presenter.formatDisplayValue(differenceValueHpa));
                    calibrationDateTv.setText(presenter.formatDateTime(timestamp));
                    pressureChangeImg.setVisibility(View.VISIBLE);
                }
                // A difference of exactly zero falls to the red arrow.
                if (differenceValueHpa > 0.00d) {
                    pressureChangeImg.setImageResource(R.drawable.arrow_green);
                } else {
                    pressureChangeImg.setImageResource(R.drawable.arrow_red);
                }

            }
        });
    }

    public void updateCalibrateNeedle(double pressure) {
        // Returns when detached, because resources and preferences below need a context.
        if (!isAdded() || getContext() == null) {
            return;
        }
        // new BigDecimal(double) keeps the exact binary value, so compareTo is zero only for an
        // identical double. The redraw is skipped only when value and unit both match the last
        // draw and the image is already visible.
        if (new BigDecimal(pressure).compareTo(lastCalibrateValue) == 0
                && calibrateImg.getVisibility() == View.VISIBLE
                && lastPressureUnit == AppPreferences.getPressureUnits(getContext())) {
            return;
        }

        calibrateImg.setVisibility(View.VISIBLE);
        calibrateImg.clearAnimation();
        // Same unit conversion and clamp as rotateNeedle, applied to the calibration needle.
        float convertedPressure = presenter.convertPressureUnits(UnitConverter.convertPressureFromHpa(getViewContext(), pressure));
        // clamp the needle to the ends of the scale
        if (Math.abs(convertedPressure) > 150.0f) {
            if (convertedPressure > 0.0f) {
                convertedPressure = 150.0f;
            } else {
                convertedPressure = -150.0f;
            }
        }
        // Always animates over 750 ms, unlike rotateNeedle, which can jump.
        calibrateImg.animate().rotation(convertedPressure).setDuration(750);
        if (calibrateImg.getAnimation() != null) {
            calibrateImg.getAnimation().setFillAfter(true);
            calibrateImg.getAnimation().start();
        }

        // Saved only after drawing, so an early return above leaves the previous values in place.
        lastPressureUnit = AppPreferences.getPressureUnits(getContext());
        lastCalibrateValue = new BigDecimal(pressure);
    }

    @Override
    public void showHistory(final AppPreferences.ChartType chartType, final LinkedList<WeightedSample> history) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null and an empty history are handled alike: the no-data label shows and
                // setPressureValues is not called.
                if (history != null) {
                    if (history.size() > 0) {
                        chartNoDataTv.setVisibility(View.GONE);
                        chartView.setPressureValues(history, false);
                    } else {
                        chartNoDataTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    chartNoDataTv.setVisibility(View.VISIBLE);
                }
                // The range is set from the chartType the presenter passes back, which keeps the
                // spinner in step with the data shown.
                selectChartRange(chartType);
                // Null-checked because the runnable can run while views are not bound.
                if (chartLoader != null) {
                    chartLoader.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showSource(final PressureSource source) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Icons and colours first, then the calibration area for the newly shown source.
                updateSourceUi(source);
                refreshPressure();
            }
        });
        // Runs on the calling thread, possibly before the posted runnable.
        Log.d(this.logTag, "Selected : " + source.name());
    }

    @Override
    public void setSourceEnabled(final PressureSource source, boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // enabled true shows the warning button and false removes it from layout.
                pressureWarningBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**** - Here starts standard fragment lifecycle control - ****/

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no presenter there is no source to show, so the initial refresh is skipped.
        if (presenter == null) {
            return;
        }

        refreshPressure();
        updateSourceUi(presenter.getSource());

    }

    @Override
    public void onClick(View view) {
        if (presenter == null) {
            return;
        }
        int id = view.getId();
        // Both ids open the presenter's reset dialog.
        if (id == R.id.fragment_barometer_calibrate_btn || id == R.id.calibration_layout) {
            presenter.showResetDialog();
        } else if (id == R.id.address_layout) {
            presenter.showAddressInfo();
        } else if (id == R.id.pressure_barometer_switch_btn) {
            // The help type numbers 9 and 11 are passed to the presenter as they stand.
            presenter.showHelpDialogOfType(9);
        } else if (id == R.id.pressure_network_switch_btn) {
            presenter.showHelpDialogOfType(11);
        } else if (id == R.id.layout_barometer_pressure) {
            // Switches source, updates the calibration area, then reloads history for the new
            // source.
            presenter.setSource(PressureSource.Sensor);
            refreshPressure();
            presenter.loadHistory();
        } else if (id == R.id.layout_network_pressure) {
            // With location off the source is not changed, and the user is asked to enable
            // location instead.
            if (!presenter.isLocationEnabled(getContext())) {
                if (getActivity() != null) {
                    LocationUtils.requestLocationEnabled(getActivity());
                }
            } else {
                presenter.setSource(PressureSource.Network);
                refreshPressure();
                presenter.loadHistory();
            }
        } else if (id == R.id.presssure_warning_btn) {
            presenter.showAboutDialog();
        } else if (id == R.id.chart_type_spinner_arrow) {
            // The arrow forwards its click to the spinner so the dropdown opens.
            chartTypeSpinner.performClick();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // The presenter gets this fragment as its BarometerView, and views are bound later in
        // onCreateView.
        this.presenter = new BarometerPresenter(this, getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container attaches the returned view itself.
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.fragment_barometer, viewGroup, false);

        this.bindViews(root);
        // Called after bindViews so callbacks from refresh find the views set.
        this.presenter.refresh();

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_help_button) {
            presenter.showHelpDialog();
        }
        // Returns the superclass result even when the help item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, units, chart mode and source styling are reapplied in case preferences
        // changed elsewhere.
        updateUnits();
        applyChartMode();
        if (presenter != null) {
            updateSourceUi(presenter.getSource());
        }
        // Cached readings are shown first, then the calibration area is refreshed from the
        // presenter.
        loadCalibration();
        refreshPressure();

        // Chart range access is checked again on each resume, and may reset the range to one day.
        updateChartRangeAccess();
        // A sensor that is not listening is marked unavailable with a red dot.
        if (!BarometerSensor.getInstance(getContext()).isListening()) {
            showSourceStatus(PressureSource.Sensor, SensorStatus.NOT_AVAILABLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows cached readings as soon as the fragment starts, and onResume loads them again.
        loadCalibration();
    }
}
