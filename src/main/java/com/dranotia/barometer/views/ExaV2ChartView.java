/*
 * A composite chart widget that inflates a layout holding three child views: a background grid,
 * the pressure graph and a column of value labels. It passes each setting to the child that uses
 * it. Samples, time range, callbacks and the params flag go to the graph view, while the value
 * range and the meter switch go to the labels view. Chart mode and unit go to both views. Top
 * point, bottom point and samples are read back from the graph view.
 */
package com.dranotia.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dranotia.barometersensor.R;

import callbacks.ChartCallbacks;

import app.model.WeightedSample;

import java.util.LinkedList;

public class ExaV2ChartView extends LinearLayout {

	private ExaV2GraphValuesView graphValuesView;
	private ExaV2GraphView graphView;
	private ExaV2GraphBackgroundView graphBackgroundView;

    public ExaV2ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this LinearLayout, and
		// the findViewById calls below can find them.
		inflater.inflate(R.layout.exa_v2_chart_view, this, true);
		graphValuesView = findViewById(R.id.exa_graph_value_view);
		graphView = findViewById(R.id.exa_graph_view);
		graphBackgroundView = findViewById(R.id.exa_graph_background_view);
		// Gives the graph view a back-reference to this container.
		graphView.setExaChartView(this);
	}

	public void setPressureValues(LinkedList<WeightedSample> values, boolean reversed) {
		graphView.setPressureData(values, reversed);
	}

    public void setValueRange(float topValue, float bottomValue, float lowerBorderValue, float upperBorderValue) {
        graphValuesView.updateValueRange(topValue, bottomValue, lowerBorderValue, upperBorderValue);
    }

	public float getBottomPoint() {
        return graphView.getBottomPoint();
    }

    public LinkedList<WeightedSample> getPressureValues() {
        return graphView.getPressureValues();
    }

    public float getTopPoint() {
        return graphView.getTopPoint();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setCallbacks(ChartCallbacks callbacks) {
		graphView.setCallbacks(callbacks);
	}

	/**
	 * Both children are invalidated right after their mode is set so each redraws. The values view
	 * also posts its own invalidate from setChartMode.
	 */
	public void setChartMode(ChartMode chartMode) {
		graphView.setChartMode(chartMode);
		graphView.invalidate();
		graphValuesView.setChartMode(chartMode);
		graphValuesView.invalidate();
	}

	public void setParamsSet(boolean paramsSet) {
		graphView.setParamsSet(paramsSet);
	}

	public void setRangeInTime(long range) {
		graphView.setRangeInTime(range);
	}

	public void setSwitchToMeters(boolean switchToMeters) {
		graphValuesView.setSwitchToMeters(switchToMeters);
	}

	public void setUnit(int unit) {
		graphView.setUnit(unit);
		graphValuesView.setUnit(unit);
	}

	/**
	 * Time spans the chart can be switched between, from one day to six months.
	 */
	public enum ChartMode {
		MODE_1_DAY,
		MODE_3_DAYS,
		MODE_1_MONTH,
		MODE_3_MONTHS,
		MODE_6_MONTHS
	}
}
