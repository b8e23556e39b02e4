/*
 * Draws a pressure history as a line with a fading fill beneath it, time labels along a bottom
 * strip, and unit and span captions in two corners. setPressureData copies and orders the samples,
 * finds their minimum and maximum, widens that range to at least 20 units, passes it to the
 * companion ExaV2ChartView and requests a redraw; setUnit repeats the range step on the stored
 * samples. onDraw maps each sample to a point using that range, the size cached by onSizeChanged
 * and rangeMillis. setExaChartView must be called before setPressureData, or before setUnit once
 * samples are held, and setChartMode before any draw with a nonzero range, because those fields
 * are dereferenced there.
 */
package com.dranotia.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dranotia.barometersensor.R;

import app.barometer.AppPreferences;

import app.model.WeightedSample;

import callbacks.ChartCallbacks;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

public class ExaV2GraphView extends View {
    private Context context;
    private ExaV2ChartView.ChartMode chartMode;
    private ExaV2ChartView chartView;
    /**
     * Set only in onSizeChanged, so both stay 0 until the view has been laid out.
     */
    private int width, height;
    /**
     * Pixel height of the bottom strip holding the time labels; the plot uses the height above it.
     */
    private int timelineHeight;

    /**
     * Code read by drawLabels: 0 through 3 each pick one caption, and any other value leaves the
     * caption empty.
     */
    private int unit;
    /**
     * Plot width divided by the number of gaps between samples, where a single sample counts as
     * one gap.
     */
    private double xStep;
    /**
     * Padded maximum and minimum of the sample values; -1 means not yet found while scanning, and
     * onDraw maps bottomPoint to the lower band edge and topPoint to the upper.
     */
    private float topPoint, bottomPoint;
    
    private final Paint strokePaint;
    /**
     * Paints the area under the line; its shader is rebuilt in every onDraw because it depends on
     * the current plot height.
     */
    private final Paint gradientPaint;
    private final Paint fillPaint;
    private final Paint dividerPaint;
    private final Paint lightPaint;
    private final Paint timelinePaint;
    private final Paint labelPaint;
    private final Paint axisPaint;
    private final Paint bandPaint;

    /**
     * Both are sixths of the plot height: values map into the middle four sixths, leaving one
     * sixth above and one below. Example: a plot height of 600 gives topMargin 100 and bandHeight
     * 400.
     */
    private float topMargin;
    private float bandHeight;


    /**
     * Samples in drawing order: the last element is anchored at the right edge and earlier ones
     * are placed leftwards from it.
     */
    private LinkedList<WeightedSample> pressureValues;

    /**
     * Chooses whose delta positions a point in onDraw: the sample's own when true, the next
     * sample's when false.
     */
    private boolean reversed;

    private boolean paramsSet;
    
    /**
     * Pixels kept free on the right; the plot width everywhere is width minus this value.
     */
    private int rightPadding;
    /**
     * Milliseconds that the full plot width stands for; zero makes drawTimeline draw nothing.
     */
    private long rangeMillis;

    private AppPreferences.AppTheme theme;
    
    public ExaV2GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setBackgroundColor(Color.TRANSPARENT);
        
        this.context = context;

        // Initial theme from stored preferences, so setTheme only recolours when a different theme
        // arrives.
        theme = AppPreferences.getTheme(context);

        // Line paint, 1 dp wide, with round joins and caps so the polyline corners look smooth.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.ChartColorStroke));
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                1, getResources().getDisplayMetrics()));

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        gradientPaint.setDither(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeJoin(Paint.Join.ROUND);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);
        gradientPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                1, getResources().getDisplayMetrics()));

        bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        bandPaint.setDither(true);
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setStrokeJoin(Paint.Join.ROUND);
        bandPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.ChartColorStroke));
        fillPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                1, getResources().getDisplayMetrics()));

        dividerPaint = new Paint();
        dividerPaint.setDither(true);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setColor(getResources().getColor(R.color.ChartColorDivider));
        dividerPaint.setStrokeWidth(1f);

        lightPaint = new Paint();
        lightPaint.setDither(true);
        lightPaint.setStyle(Paint.Style.STROKE);
        lightPaint.setColor(getResources().getColor(R.color.ChartV2LightColor));
        lightPaint.setStrokeWidth(1f);

        // The size set here is replaced by the smaller timeline dimension the first time
        // drawTimeline runs with a nonzero range.
        timelinePaint = new Paint();
        timelinePaint.setAntiAlias(true);
        timelinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size));
        timelinePaint.setTextAlign(Paint.Align.CENTER);
        timelinePaint.setColor(getResources().getColor(R.color.ChartV2LightColor));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(getResources().getColor(R.color.ChartV2LightColor));

        axisPaint = new Paint();
        axisPaint.setColor(getResources().getColor(R.color.ChartV2LightColor));

        pressureValues = new LinkedList<WeightedSample>();
    }

    /**
     * Shallow copy: a new list holding the same sample objects, so reordering it leaves the
     * caller's list in its order while the samples themselves stay shared.
     */
    private LinkedList<WeightedSample> copyList(LinkedList<WeightedSample> original) {
        LinkedList<WeightedSample> result = new LinkedList<WeightedSample>();

        for (WeightedSample sample : original) {
            result.add(sample);
        }

        return result;
    }

    /**
     * Draws two captions: the unit near the top-left corner and the time span near the
     * bottom-right of the plot, just above the timeline strip.
     */
    private void drawLabels(Canvas canvas) {
        Rect rectUnit = new Rect();
        Rect rectTime = new Rect();

        String unitValue = "";
        String timeValue = "";

        if (unit == 0) {
            unitValue = context.getString(R.string.chart_indicator_hpa);
        } else if (unit == 1) {
            unitValue = context.getString(R.string.chart_indicator_mbar);
        } else if (unit == 2) {
            unitValue = context.getString(R.string.chart_indicator_inhg);
        } else if (unit == 3) {
            unitValue = context.getString(R.string.chart_indicator_mm_hg);
        }

        if (chartMode == ExaV2ChartView.ChartMode.MODE_1_DAY) {
            timeValue = context.getResources().getString(R.string.chart_indicator_time_1);
        } else if (chartMode == ExaV2ChartView.ChartMode.MODE_3_DAYS) {
            timeValue = context.getResources().getString(R.string.chart_indicator_time_2);
        } else if (chartMode == ExaV2ChartView.ChartMode.MODE_1_MONTH) {
            timeValue = context.getResources().getString(R.string.chart_indicator_time_3);
        } else if (chartMode == ExaV2ChartView.ChartMode.MODE_3_MONTHS) {
            timeValue = context.getResources().getString(R.string.chart_indicator_time_4);
        } else if (chartMode == ExaV2ChartView.ChartMode.MODE_6_MONTHS) {
            timeValue = context.getResources().getString(R.string.chart_indicator_time_5);
        }

        // Both strings are measured because labelPaint centres text on the given x, so half of
        // each width is added or subtracted to keep the caption inside the edges.
        labelPaint.getTextBounds(unitValue, 0, unitValue.length(), rectUnit);
        labelPaint.getTextBounds(timeValue, 0, timeValue.length(), rectTime);

        // The left edge lands 20 px from the view's left side; the baseline is taken from the time
        // caption's height, not the unit caption's own.
        canvas.drawText(unitValue, rectUnit.width() / 2 + 20, rectTime.height() / 2 + 20, labelPaint);
        // The right edge of the span caption ends 40 px from the view's right side, with its
        // baseline 20 px above the timeline strip.
        canvas.drawText(timeValue, this.width - 40 - rectTime.width() / 2, this.height - timelineHeight - 20, labelPaint);
    }

    /**
     * Writes clock or date labels along the bottom strip at evenly spaced positions leading
     * leftwards from the plot's right edge, each showing the moment that far back from now.
     */
    private void drawTimeline(Canvas canvas) {
        if (rangeMillis == 0L) {
            return;
        }
        
        // Applies the smaller text size on every call; the constructor's larger size is never
        // restored.
        timelinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size_small));

        long currentMillis;
        long oneDay = 24 * 60 * 60 * 1000;
        
        Rect rect = new Rect();
        
        // A quarter of the plot width. Example: width 1000 and rightPadding 40 give a plot width
        // of 960 and a gap of 240.
        float gap = (this.width - this.rightPadding) / 4.0F;
        
        // A null chartMode reaching this switch throws NullPointerException, so setChartMode has
        // to come before drawing; any mode not listed falls to default and draws no labels.
        switch (chartMode) {
            // Five labels six hours apart, now, -6 h, -12 h, -18 h and -24 h, at x 960, 720, 480,
            // 240 and 0 in the example above; time-only format.
            case MODE_1_DAY:{
                currentMillis = System.currentTimeMillis();
                java.text.DateFormat df = DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);

                String currentDateTimeString = df.format(new Date(currentMillis));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                int startPos = this.width - rightPadding;
                
                // Text is centre-aligned, so moving left by half its width puts the label's right
                // edge on the plot edge instead of in the padding. The baseline half a text height
                // below the strip's middle centres the text vertically.
                canvas.drawText(currentDateTimeString, 
                        startPos - rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                // Six hours is 21,600,000 ms, which fits in int arithmetic before widening to
                // long.
                long time = currentMillis - (1 * 6 * 60 * 60 * 1000);

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - (1 * 6 * 60 * 60 * 1000);

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - (1 * 6 * 60 * 60 * 1000);

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - (1 * 6 * 60 * 60 * 1000);

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap);
                
                // Moving right by half the width puts this last label's left edge at x 0, so it
                // stays on screen.
                canvas.drawText(currentDateTimeString, 
                        startPos + rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                
                break;
            }
            // Three labels one day apart, two gaps per step, at the right edge, the middle and x
            // 0, in date-and-time format.
            case MODE_3_DAYS:{
                currentMillis = System.currentTimeMillis();
                java.text.DateFormat df = 
                        DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);

                String currentDateTimeString = df.format(new Date(currentMillis));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);

                int startPos = this.width - rightPadding;
                
                canvas.drawText(currentDateTimeString, 
                        startPos - rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                
                long time = currentMillis - 1 * oneDay;

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - 1 * oneDay;
                
                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos + rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                break;
            }
            // Same three-label layout with 15-day steps and date-only format.
            case MODE_1_MONTH:{
                currentMillis = System.currentTimeMillis();
                java.text.DateFormat df = 
                        DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);

                String currentDateTimeString = df.format(new Date(currentMillis));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                int startPos = this.width - rightPadding;
                
                canvas.drawText(currentDateTimeString, 
                        startPos - rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                
                long time = currentMillis - 15 * oneDay;

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - 15 * oneDay;
                
                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos + rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                break;
            }
            // Same three-label layout with 31-day steps.
            case MODE_3_MONTHS:{
                currentMillis = System.currentTimeMillis();
                java.text.DateFormat df = 
                        DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);

                String currentDateTimeString = df.format(new Date(currentMillis));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                int startPos = this.width - rightPadding;
                
                canvas.drawText(currentDateTimeString, 
                        startPos - rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                
                long time = currentMillis - 31 * oneDay;

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - 31 * oneDay;
                
                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos + rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                break;
            }
            // Same three-label layout with 62-day steps.
            case MODE_6_MONTHS:{
                currentMillis = System.currentTimeMillis();
                java.text.DateFormat df = 
                        DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);

                String currentDateTimeString = df.format(new Date(currentMillis));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                int startPos = this.width - rightPadding;
                
                canvas.drawText(currentDateTimeString, 
                        startPos - rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                
                long time = currentMillis - 62 * oneDay;

                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);

                time = time - 62 * oneDay;
                
                currentDateTimeString = df.format(new Date(time));

                timelinePaint.getTextBounds(currentDateTimeString, 0, currentDateTimeString.length(), rect);
                
                startPos = (int) (startPos - gap * 2);
                
                canvas.drawText(currentDateTimeString, 
                        startPos + rect.width() / 2,
                        this.height - timelineHeight / 2 + rect.height() / 2, timelinePaint);
                break;
            }
            default:{
                break;
            }
        }
    }
    
    

    /**
     * Replaces the samples, recomputes the value range and schedules a redraw with postInvalidate,
     * which may be called from any thread. chartView is used at the end whatever the input, so
     * setExaChartView must come first.
     */
    public void setPressureData(LinkedList<WeightedSample> pressures, boolean reversed) {
        for (WeightedSample sample : pressures) {
            Log.d("BarometerSensBar", "Pressure chart model: " + sample.getValue() + "");
        }

        // The flag passed as reversed is kept in the field, which onDraw uses to pick whose delta
        // positions each point. The paramsSet field is not touched here.
        this.reversed = reversed;
        
        pressureValues = copyList(pressures);

        // With reversed false, the copy ends up in reverse input order. With it true, the two
        // reversals cancel and the input order is kept.
        Collections.reverse(pressureValues);
        
        if (reversed) {
            Collections.reverse(pressureValues);
        }

        // Gap count for xStep: n samples give n-1 gaps and one sample counts as one gap. No
        // samples leave 0, where the double division yields infinity, or NaN when the plot width
        // is 0, instead of throwing.
        int size = pressures.size() - 1;
        if (size < 0) {
            size = 0;
        } else if (size == 0) {
            size = 1;
        }
        
        double xPoint = (double)(this.width - this.rightPadding);
        xStep = xPoint / size;
        
        // Scans the caller's list, which holds the same values as the copy; with no samples both
        // ends remain -1.
        bottomPoint = -1f;
        topPoint = -1f;
        for (WeightedSample sample : pressures) {
            if (bottomPoint == -1f || sample.getValue() < bottomPoint) {
                bottomPoint = sample.getValue();
            }

            if (topPoint == -1f || sample.getValue() > topPoint) {
                topPoint = sample.getValue();
            }
        }

        /*
         * Keep the visible range at least 20 units wide
         */
        float pressDiff = topPoint - bottomPoint;
        // Example: values 1008 to 1014 spread 6, so 7 is added on each side, giving 1021 and 1001.
        // With no samples the spread is 0 and the range becomes 9 down to -11.
        if (pressDiff < 20f) {
            float difference = (20f - pressDiff) / 2f;
            topPoint += difference;
            bottomPoint -= difference;
        }


        // Passes the padded range to the companion chart view, with zeros for its other two
        // arguments.
        chartView.setValueRange(topPoint, bottomPoint, 0f, 0f);
        
        postInvalidate();
    }
    
    public float getBottomPoint() {
        return this.bottomPoint;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter what the next onDraw
     * draws.
     */
    public LinkedList<WeightedSample> getPressureValues() {
        return pressureValues;
    }

    public float getTopPoint() {
        return this.topPoint;
    }
    
    /**
     * Builds two paths from right to left: the line through every sample and, for the fill, the
     * same points joined down to the plot's bottom edge at both ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // With no samples nothing is drawn, timeline and captions included.
        if(pressureValues.isEmpty()){
            return;
        }
        
        drawTimeline(canvas);

        // Band metrics are recomputed here so drawing always follows the current view height.
        int h = this.height - timelineHeight;

        topMargin = h / 6f;
        bandHeight = h / 6f * 4f;

        // Colours are reset on each draw, so whatever setTheme assigned is replaced by this
        // resource.
        strokePaint.setColor(getResources().getColor(R.color.ChartColorStroke));
        fillPaint.setColor(getResources().getColor(R.color.ChartColorStroke));

        // The gradient runs downward from topMargin in the fill colour to the plot's bottom edge,
        // where it is transparent; CLAMP keeps the fill colour for any area above topMargin.
        gradientPaint.setShader(new LinearGradient(0, topMargin, 0, height - timelineHeight,
                getResources().getColor(R.color.ChartColorFill), Color.TRANSPARENT, Shader.TileMode.CLAMP));

        Path valuePath = new Path();

        Path gradientPath = new Path();

        float yPoint;

        // The last sample is anchored at the plot's right edge.
        float rightPressureValue = pressureValues.getLast().getValue();
        double xPoint = (double) (this.width - this.rightPadding);
        
        // ratio is the value's position between bottomPoint and topPoint; yPoint counts upward
        // from the plot bottom, so the drawn y is plot height minus yPoint. Example with plot
        // height 600 and range 1000 to 1020: 1010 gives ratio 0.5, yPoint 300 and drawn y 300;
        // 1000 gives drawn y 500 and 1020 gives 100.
        if (topPoint != bottomPoint) {
            float ratio = (rightPressureValue - bottomPoint) / (topPoint - bottomPoint);
            yPoint = (ratio != 0) ? (topMargin + ratio * bandHeight) : topMargin;
        } else {
            yPoint = topMargin;
        }
        
        // The fill starts on the plot's bottom edge beneath the first point.
        gradientPath.moveTo((float)xPoint, height - timelineHeight);
        gradientPath.lineTo((float)xPoint, height - timelineHeight - yPoint);
        valuePath.moveTo((float)xPoint, height - timelineHeight - yPoint);

        // Walks from last to first so x moves left from the right edge; the first pass repeats the
        // starting point, adding a zero-length segment.
        for (int i = pressureValues.size() - 1; i >= 0; i --) {
            WeightedSample sample = pressureValues.get(i);
            if (i == pressureValues.size() - 1) {
                xPoint = (double) (this.width - this.rightPadding);
            } else {
                long deltaTime;
                // Each x comes from one delta, not from a running total: with reversed true the
                // sample's own delta, otherwise the delta of the sample after it, which is drawn
                // just to its right. Math.abs makes negative deltas count like positive ones.
                if (reversed) {
                    deltaTime = Math.abs(pressureValues.get(i).getDelta());
                } else {
                    deltaTime = Math.abs(pressureValues.get(i + 1).getDelta());
                }
                double xDelta;
                // A delta whose value times 1000 is below rangeMillis gives xDelta 0 and lands on
                // the right edge; otherwise xDelta is delta over rangeMillis as a fraction of plot
                // width. Example: rangeMillis 86,400,000 and delta 43,200,000 give 0.5, so x is
                // 480 on a 960 px plot. A fraction above 1 puts the point left of x 0.
                if (deltaTime * 1000 < this.rangeMillis) {
                    xDelta = 0;
                } else {
                    xDelta = (double) deltaTime / this.rangeMillis;
                }
                
                xPoint = (double) (this.width - this.rightPadding) - 
                        (double) (this.width - this.rightPadding) * xDelta;
            }
            
            if (topPoint != bottomPoint) {
                float ratio = (sample.getValue() - bottomPoint) / (topPoint - bottomPoint);
                yPoint = (ratio != 0) ? (topMargin + ratio * bandHeight) : topMargin;
            } else {
                yPoint = topMargin;
            }

                gradientPath.lineTo((float) xPoint, height - timelineHeight - yPoint);
                valuePath.lineTo((float) xPoint, height - timelineHeight - yPoint);
        }

        // Drops to the plot's bottom edge at the last x reached; filling closes the contour back
        // to the starting corner.
        gradientPath.lineTo((float)xPoint, height - timelineHeight);

        canvas.drawPath(valuePath, strokePaint);
        canvas.drawPath(gradientPath, gradientPaint);
        
        // Captions are drawn last so they sit on top of the plot.
        drawLabels(canvas);
    }

    /**
     * Caches the size and the strip and padding dimensions that every later x and y computation
     * reads. It also recomputes xStep, since a setPressureData call made before layout divided a
     * width of 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        width = getWidth();
        height = getHeight();
        
        this.timelineHeight = this.context.getResources().getDimensionPixelSize(R.dimen.chart_v2_timeline_height);
        this.rightPadding = this.context.getResources().getDimensionPixelSize(R.dimen.chart_v2_right_padding);
        int plotHeight = this.height - timelineHeight;
        
        bandHeight = plotHeight / 6f * 4f;
        
        topMargin = plotHeight / 6f;
        
        // Same gap count as in setPressureData, recomputed for the new width.
        if(pressureValues != null && pressureValues.size() > 0){
            int size = pressureValues.size() - 1;
            if (size < 0) {
                size = 0;
            } else if (size == 0) {
                size = 1;
            }

            double xPoint = (double)(this.width - this.rightPadding);
        
            xStep = xPoint / size;
        }
    }

    public void setCallbacks(ChartCallbacks callbacks) {
    }

    public void setChartMode(ExaV2ChartView.ChartMode chartMode) {
        this.chartMode = chartMode;
    }

    public void setExaChartView(ExaV2ChartView chartView) {
        this.chartView = chartView;
    }

    public void setParamsSet(boolean paramsSet) {
        this.paramsSet = paramsSet;
    }
    
    /**
     * Sample deltas are divided by this value in onDraw, and drawTimeline draws no labels while it
     * is zero.
     */
    public void setRangeInTime(long rangeMillis) {
        this.rangeMillis = rangeMillis;
    }

    /**
     * Recolours only when the theme changes, and both named themes pick the same colour resource;
     * onDraw resets these colours anyway, so the lasting effect is the stored theme and the
     * redraw. A theme other than BLACK or LIGHT leaves the colours as they were.
     */
    public void setTheme(AppPreferences.AppTheme theme) {
        if (this.theme != theme) {
            if (strokePaint != null && fillPaint != null) {
                switch (theme) {
                    case BLACK:{
                        strokePaint.setColor(getResources().getColor(R.color.ChartColorStroke));
                        fillPaint.setColor(getResources().getColor(R.color.ChartColorStroke));
                        break;
                    }
                    case LIGHT:{
                        strokePaint.setColor(getResources().getColor(R.color.ChartColorStroke));
                        fillPaint.setColor(getResources().getColor(R.color.ChartColorStroke));
                        break;
                    }
                }
            }
        }

        this.theme = theme;
        invalidate();
    }
    
    /**
     * Stores the unit code for the caption and recomputes the padded range from the stored
     * samples; the values themselves are not converted here. With no samples both ends stay at -1,
     * chartView is not called and no redraw is requested.
     */
    public void setUnit(int unit) {
        this.unit = unit;

        bottomPoint = -1f;
        topPoint = -1f;

        if (pressureValues != null && pressureValues.size() > 0) {
            for (WeightedSample sample : pressureValues) {
                if (bottomPoint == -1f || sample.getValue() < bottomPoint) {
                    bottomPoint = sample.getValue();
                }

                if (topPoint == -1f || sample.getValue() > topPoint) {
                    topPoint = sample.getValue();
                }
            }

            /*
             * Keep the visible range at least 20 units wide
             */
            float pressDiff = topPoint - bottomPoint;
            if (pressDiff < 20f) {
                float difference = (20f - pressDiff) / 2f;
                topPoint += difference;
                bottomPoint -= difference;
            }

            chartView.setValueRange(topPoint, bottomPoint, 0f, 0f);

            invalidate();
        }
    }
}
