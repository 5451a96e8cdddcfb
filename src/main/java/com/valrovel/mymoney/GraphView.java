/*
 * Draws monthly income and outcome sums as two polylines with a dot at each month, scaled into the
 * view's area. Callers pass the points with set_data and the bounds with set_max_x, set_max_y and
 * set_min_y. onDraw reads these fields at each redraw, and the setters do not invalidate, so their
 * values show only at the next draw. Points with f_in 1 take the income colour and those with f_in
 * 0 the outcome colour; other values are skipped.
 */
package com.valrovel.mymoney;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Monthly income and outcome sums as two lines over an axis. x runs over the months 0..max_x,
 * y over min_y..max_y.
 */
public class GraphView extends View {

    private ArrayList<dItem> data = new ArrayList<>();
    private int max_x;
    private long max_y;
    private long min_y;

    private final Paint paint_axis = new Paint();
    private final Paint paint_in = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint_out = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * pad is 8 dp in pixels. It is the margin round the plot, four times the axis stroke, and
     * twice the line stroke and the dot radius.
     */
    private final float pad;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pad = 8 * getResources().getDisplayMetrics().density;
        paint_axis.setColor(Color.DKGRAY);
        paint_axis.setStrokeWidth(pad / 4);
        paint_in.setColor(getResources().getColor(R.color.colorIn));
        paint_out.setColor(getResources().getColor(R.color.colorOut));
        for (Paint p : new Paint[]{paint_in, paint_out}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(pad / 2);
        }
    }

    public void set_data(ArrayList<dItem> data) {
        this.data = data;
    }

    public void set_max_x(int max_x) {
        this.max_x = max_x;
    }

    public void set_max_y(long max_y) {
        this.max_y = max_y;
    }

    public void set_min_y(long min_y) {
        this.min_y = min_y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = pad, bottom = getHeight() - pad;
        float width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
        canvas.drawLine(left, bottom, left + width, bottom, paint_axis);
        canvas.drawLine(left, bottom, left, pad, paint_axis);

        // Each month step is width / max_x, and max_x 0 puts every point at the left edge. A range
        // of zero or less becomes 1, so the division below cannot be by zero. Example: height 200,
        // min_y 0, max_y 1000 and sum 250 give a point 50 px above the bottom.
        float step_x = max_x > 0 ? width / max_x : 0;
        double range_y = max_y > min_y ? max_y - min_y : 1;
        // Holds the list's monitor while reading it. This only keeps out other code that locks the
        // same list object.
        synchronized (data) {
            for (int f_in = 0; f_in <= 1; f_in++) {
                Paint paint = f_in == 1 ? paint_in : paint_out;
                Path path = new Path();
                boolean first = true;
                // Points are joined in list order, not sorted by month_num.
                for (dItem d : data) {
                    if (d.f_in != f_in)
                        continue;
                    float x = left + d.month_num * step_x;
                    float y = bottom - (float) ((d.sum - min_y) * height / range_y);
                    if (first)
                        path.moveTo(x, y);
                    else
                        path.lineTo(x, y);
                    first = false;
                    // a month alone still shows as a dot
                    canvas.drawCircle(x, y, pad / 2, paint);
                }
                // The path is drawn once both loops are done; with no points of that direction it
                // is empty and draws nothing.
                canvas.drawPath(path, paint);
            }
        }
    }
}
