/*
 * Connects the SensorDataCache singleton to an AltitudeView. The constructor registers this object
 * for the cache's callbacks, which are passed on to the view only while it reports being attached.
 * The view is held through a weak reference, with a stored context as the fallback. start sends
 * the cached altitudes, then the statuses, then the last address, and the fragment also calls the
 * format methods and showHelp directly.
 */
package altimeter;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import model.SensorStatus;
import model.TrendPeriod;

import app.barometer.PressureFormatter;
import app.barometer.UnitConverter;
import app.data.BarometerSensor;
import app.data.SensorDataCache;
import app.help.HelpDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AltitudePresenter implements AltitudeListener {
    private SensorDataCache sourceManager;
    private WeakReference<AltitudeView> viewRef;
    /**
     * Fallback context used by getViewContext once the view has been garbage collected.
     */
    private Context context;

    public AltitudePresenter(AltitudeView view, Context context) {
        this.viewRef = new WeakReference<>(view);
        sourceManager = SensorDataCache.getInstance(context);
        sourceManager.setListener(this);
        this.context = context;
    }

    private boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached();
    }

    private Context getViewContext() {
        // A view that is still referenced but detached can return null here, and that null is
        // passed on.
        return getView() != null ? getView().getViewContext() : context;
    }

    private AltitudeView getView() {
        return viewRef.get();
    }

    private void publishLastAddress() {
        showAddress(sourceManager.getName());
    }

    @Override
    public void showAddress(String address) {
        if (isViewAttached()) {
            viewRef.get().showAddress(address);
        }
    }

    @Override
    public void onStatusChanged(SensorStatus sourceStatus, TrendPeriod valueSource) {
        if (isViewAttached()) {
            viewRef.get().showStatus(valueSource, sourceStatus);
        }
    }

    @Override
    public void onAltitudeChanged(double altitude, TrendPeriod valueSource) {
            if (isViewAttached()){
                viewRef.get().showAltitude(altitude, valueSource);
            }
    }

    public SpannableStringBuilder formatAltitude(double altitude) {
        // Converts the altitude with UnitConverter.toFeet using the view's context and formats it
        // with 0 as the second argument. It then spans the whole text with a bold font, which is
        // loaded from the assets on every call.
        SpannableStringBuilder sb = PressureFormatter.format(UnitConverter.toFeet(getViewContext(), altitude), 0);
        sb.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getViewContext().getAssets(), "fonts/Roboto-Bold.ttf")), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public String formatAltitudeText(double altitude) {
        return PressureFormatter.format(UnitConverter.toFeet(getViewContext(), altitude), 0).toString();
    }

    public void start() {
        // Altitudes go before statuses, so the status handlers already see a written value and can
        // choose a green dot over an orange one.
        notifyCachedAltitudes();
        notifyCachedStatuses();
        publishLastAddress();
    }

    public void showHelp(int type) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            HelpDialogFragment helpDialog = new HelpDialogFragment();
            helpDialog.setArguments(bundle);
            // Any exception is caught and printed, including a failed cast when the context is not
            // an AppCompatActivity, and in that case no dialog is shown.
            FragmentActivity activity = (AppCompatActivity) getViewContext();
            if (activity != null) {
                helpDialog.show(activity.getSupportFragmentManager(), "HelpDialog");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }


    public void notifyCachedAltitudes() {
        if (isViewAttached()) {
            ArrayList<Double> altitudes = sourceManager.getValues();
            // Each index i is read as the TrendPeriod constant at the same position, so the cache
            // list must follow the enum's declaration order and be no longer than it. Entries
            // equal to BarometerSensor.unsetValue are skipped, and those rows keep their current
            // state.
            for (int i = 0; i < altitudes.size(); i++) {
                if (altitudes.get(i).doubleValue() != BarometerSensor.unsetValue) {
                    viewRef.get().showAltitude(altitudes.get(i).doubleValue(), TrendPeriod.values()[i]);
                }
            }
        }
    }

    public void notifyCachedStatuses() {
        if (isViewAttached()) {
            ArrayList<SensorStatus> statuses = sourceManager.getStatuses();
            // Uses the same index-to-constant mapping as notifyCachedAltitudes, but sends every
            // status without skipping any.
            for (int i = 0; i < statuses.size(); i++) {
                viewRef.get().showStatus(TrendPeriod.values()[i], statuses.get(i));
            }
        }
    }
}
