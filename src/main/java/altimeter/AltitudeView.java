/*
 * Display calls the presenter makes; showStatus takes the source before the status, the reverse of
 * the listener's order.
 */
package altimeter;

import model.SensorStatus;
import model.TrendPeriod;

import base.BaseView;

public interface AltitudeView extends BaseView<AltitudePresenter> {
    void showAddress(String address);
    void showAltitude(double altitude,TrendPeriod altitudeSource);
    void showStatus(TrendPeriod source, SensorStatus status);
}
