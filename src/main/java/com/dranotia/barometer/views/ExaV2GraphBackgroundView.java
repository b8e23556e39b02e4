/*
 * Draws the static grid behind the pressure chart: a frame in the light colour and six-by-six
 * cells of fainter lines. onSizeChanged caches the width, height and right padding that drawGrid
 * uses. A strip one timeline height tall at the bottom is left outside the grid. The inner lines
 * stop short of the right padding, but the frame spans the full width.
 */
package com.dranotia.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dranotia.barometersensor.R;

public class ExaV2GraphBackgroundView extends View {

    private Paint lightPaint;
    private Paint ultraLightPaint;

    private int width;
    private int height;
    private int rightPadding;
    private int timelineHeight;

    private Context context;

    public ExaV2GraphBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Read once here, while the right padding is re-read on every size change.
        timelineHeight = context.getResources().getDimensionPixelSize(R.dimen.chart_v2_timeline_height);

        lightPaint = new Paint();
        lightPaint.setDither(true);
        lightPaint.setStyle(Paint.Style.STROKE);
        lightPaint.setColor(getResources().getColor(R.color.ChartV2LightColor));
        lightPaint.setStrokeWidth(1);

        ultraLightPaint = new Paint();
        ultraLightPaint.setDither(true);
        ultraLightPaint.setStyle(Paint.Style.STROKE);
        ultraLightPaint.setColor(getResources().getColor(R.color.ChartV2UltraLightColor));
        ultraLightPaint.setStrokeWidth(1);
    }

    private void drawGrid(Canvas canvas) {
        // draw lines around edges
        canvas.drawLine(0, 0, 0, height - timelineHeight, lightPaint); // left
        canvas.drawLine(0, height - timelineHeight, width, height - timelineHeight, lightPaint); // bottom
        canvas.drawLine(width, height - timelineHeight, width, 0, lightPaint); // right
        canvas.drawLine(0, 0, width, 0, lightPaint); // top

        // draw vertical lines
        {
            int countSegments = 6;
            // Lines are one sixth of the padded width apart. For example, width 700 and padding
            // 100 give lines at x = 0, 100, …, 600, seven in all, none inside the padding strip.
            for (float x = 0; x <= (width - rightPadding); x += (double) (width - rightPadding) / countSegments) {
                canvas.drawLine(x, 0, x, height - timelineHeight, ultraLightPaint);
            }
        }

        // draw horizontal lines
        {
            int countSegments = 6;
            // Rows work the same way: the height minus the timeline strip is split into six.
            // Height 460 with timeline 60 puts lines every 66.7 pixels from 0 to 400.
            for (float y = 0; y <= (height - timelineHeight); y += (double) (height - timelineHeight) / countSegments) {
                canvas.drawLine(0, y, width - rightPadding, y, ultraLightPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGrid(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = getWidth();
        height = getHeight();
        // Right padding in pixels from a dimension resource. Both the vertical and horizontal grid
        // lines end at width minus this value.
        rightPadding = context.getResources().getDimensionPixelSize(R.dimen.chart_v2_right_padding);
    }
}
