/*
 * Draws the pressure scale beside the chart: a top and a bottom base line plus five labels spaced
 * one sixth of the graph height apart. updateValueRange stores the top and bottom pressures and
 * derives the midpoint. Each label is converted from hectopascals by UnitConverter, rounded to a
 * whole number and formatted with space-separated thousands. While the top value is zero, only the
 * base lines are drawn. onSizeChanged caches the width, height and timeline height that the
 * drawing uses, so labels depend on a size having been set.
 */
package com.dranotia.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dranotia.barometersensor.R;

import app.barometer.UnitConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class ExaV2GraphValuesView extends View {

    private ExaV2ChartView.ChartMode chartMode;

    private int width;
    private int height;
    private int timelineHeight;
    private int graphHeight;
    private int halfHeight;
    private int quarterHeight;
    private int lowerLinePosition;

    private final Paint linePaint;
    private final Paint textPaint;

    private boolean switchToMeters;
    private int unit;

    /**
     * Zero means no range has been set yet. Both onDraw and drawValueLabels skip the labels in
     * that case, even if the bottom value is non-zero.
     */
    private float topValue;
    /**
     * Always the mean of the top and bottom values, set together with them in updateValueRange.
     */
    private float midValue;
    private float bottomValue;
    private float lowerBound;
    private float upperBound;

    private Context context;

    public ExaV2GraphValuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Paint for the chart.
        linePaint = new Paint();
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.ChartV2LightColor));
        linePaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.ChartV2LightColor));

        topValue = 0;
        bottomValue = 0;
        unit = 0;
    }

    private void drawBaseLines(Canvas canvas) {
        // The bottom line sits at the top of the timeline strip, the same y as the background
        // grid's lower frame edge.
        canvas.drawLine(0, height - timelineHeight, width, height - timelineHeight, linePaint); // bottom
        canvas.drawLine(0, 0, width, 0, linePaint); // top
    }

    private void drawValueLabels(Canvas canvas) {
        if (topValue == 0) return;

        Rect upperRect = new Rect();
        Rect upperMidRect = new Rect();
        Rect midRect = new Rect();
        Rect bottomMidRect = new Rect();
        Rect bottomRect = new Rect();

        // Values are converted before rounding, so labels are whole units of the target unit, not
        // whole hectopascals. The in-between labels are means of their neighbours: top 1030 and
        // bottom 990 give 1030, 1020, 1010, 1000 and 990.
        String upperValue = formatValue(Math.round(UnitConverter.convertPressureFromHpa(context, topValue)));
        String upperMidValue = formatValue(Math.round(UnitConverter.convertPressureFromHpa(context, (topValue + midValue) / 2)));
        String midValueStr = formatValue(Math.round(UnitConverter.convertPressureFromHpa(context, midValue)));
        String bottomMidValue = formatValue(Math.round(UnitConverter.convertPressureFromHpa(context, (midValue + bottomValue) / 2)));
        String bottomValueStr = formatValue(Math.round(UnitConverter.convertPressureFromHpa(context, bottomValue)));

        textPaint.getTextBounds(upperValue, 0, upperValue.length(), upperRect);
        textPaint.getTextBounds(upperMidValue, 0, upperMidValue.length(), upperMidRect);
        textPaint.getTextBounds(midValueStr, 0, midValueStr.length(), midRect);
        textPaint.getTextBounds(bottomMidValue, 0, bottomMidValue.length(), bottomMidRect);
        textPaint.getTextBounds(bottomValueStr, 0, bottomValueStr.length(), bottomRect);

        // The graph area is split into six rows. The five labels sit on the inner row lines,
        // matching the background grid's spacing, and the top and bottom edges get none. For
        // example, height 460 with timeline 60 gives rowHeight 66.67 and labels near y 66.7,
        // 133.3, 200, 266.7 and 333.3.
        float rowHeight = (float) (height - timelineHeight) / 6;

        // CENTER alignment centres the text on x. Adding half the text-bounds height to the
        // baseline moves the glyphs down so they sit roughly centred on the row line.
        // Rect.height() is an int, so that half is integer-divided.
        canvas.drawText(upperValue, (float) width / 2, rowHeight + upperRect.height() / 2, textPaint);
        canvas.drawText(upperMidValue, (float) width / 2, 2 * rowHeight + upperMidRect.height() / 2, textPaint);
        canvas.drawText(midValueStr, (float) width / 2, 3 * rowHeight + midRect.height() / 2, textPaint);
        canvas.drawText(bottomMidValue, (float) width / 2, 4 * rowHeight + bottomMidRect.height() / 2, textPaint);
        canvas.drawText(bottomValueStr, (float) width / 2, 5 * rowHeight + bottomRect.height() / 2, textPaint);
    }

    private String formatValue(long value) {
        // A new format is built on every call. Locale.US groups digits by thousands, and the
        // separator is then swapped for a space, so 101325 becomes "101 325".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        // getDecimalFormatSymbols returns a copy, so the edited symbols must be set back for the
        // space separator to take effect.
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat.format(value);
    }

    public void updateValueRange(float topValue, float bottomValue, float lowerBorderValue, float upperBorderValue) {
        Log.d("BarometerSensorBar", "Update graph values top: " + topValue + " bottom: " + bottomValue);
        this.topValue = topValue;
        this.midValue = (topValue + bottomValue) / 2;
        this.bottomValue = bottomValue;
        this.lowerBound = lowerBorderValue;
        this.upperBound = upperBorderValue;

        // postInvalidate can be called from a non-UI thread; the redraw is scheduled on the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBaseLines(canvas);

        if (topValue != 0) {
            Log.d("BarometerSensorBar", "Top: " + topValue + ", bottom: " + bottomValue);
            drawValueLabels(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = getWidth();
        height = getHeight();
        // The timeline height is re-read on every size change, and the graph area is the view
        // height minus it.
        timelineHeight = context.getResources().getDimensionPixelSize(R.dimen.chart_v2_timeline_height);
        graphHeight = height - timelineHeight;
        halfHeight = graphHeight / 2;
        quarterHeight = halfHeight / 2;
        // Example: height 460 and timeline 60 give graphHeight 400, halfHeight 200, quarterHeight
        // 100 and lowerLinePosition 300, three quarters of the way down. Integer division rounds
        // each step down.
        lowerLinePosition = halfHeight + quarterHeight;
    }

    public void setChartMode(ExaV2ChartView.ChartMode chartMode) {
        this.chartMode = chartMode;
        postInvalidate();
    }

    public void setSwitchToMeters(boolean switchToMeters) {
        this.switchToMeters = switchToMeters;
    }

    public void setUnit(int unit) {
        this.unit = unit;
        postInvalidate();
    }
}
