// Stand-in for HoloGraphLibrary's LineGraph (not served by any Maven repository): a view that draws its
// Lines inside the set x and y ranges, fills the area under one line, and writes the x-axis labels and
// the top of the y range (in formatString) when they are given.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineGraph extends View {

    public String formatString;
    public String[] xAxisLabels;
    private final ArrayList<Line> lines = new ArrayList<>();
    private float minX, maxX, minY, maxY;
    private boolean rangeX, rangeY;
    private int lineToFill = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraph(Context context) {
        this(context, null);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeAllLines() {
        lines.clear();
        invalidate();
    }

    public void addLine(Line line) {
        lines.add(line);
        invalidate();
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    public void setRangeY(float min, float max) {
        minY = min;
        maxY = max;
        rangeY = true;
        invalidate();
    }

    public void setRangeX(float min, float max) {
        minX = min;
        maxX = max;
        rangeX = true;
        invalidate();
    }

    /** The line (by index) whose area down to the bottom of the graph is filled. */
    public void setLineToFill(int index) {
        lineToFill = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft(), top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom() - (xAxisLabels == null ? 0 : 14 * density);
        float width = getWidth() - getPaddingRight() - left, height = bottom - top;
        float x0 = minX, x1 = maxX, y0 = minY, y1 = maxY;
        if (!rangeX || !rangeY) {
            float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
            for (Line line : lines) {
                for (LinePoint p : line.getPoints()) {
                    bounds[0] = Math.min(bounds[0], p.getX());
                    bounds[1] = Math.max(bounds[1], p.getX());
                    bounds[2] = Math.min(bounds[2], p.getY());
                    bounds[3] = Math.max(bounds[3], p.getY());
                }
            }
            if (!rangeX) { x0 = bounds[0]; x1 = bounds[1]; }
            if (!rangeY) { y0 = bounds[2]; y1 = bounds[3]; }
        }
        float spanX = x1 - x0 == 0 ? 1 : x1 - x0, spanY = y1 - y0 == 0 ? 1 : y1 - y0;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            Path path = new Path();
            Path fill = new Path();
            boolean first = true;
            float lastX = left;
            for (LinePoint p : line.getPoints()) {
                float x = left + (p.getX() - x0) / spanX * width;
                float y = bottom - (p.getY() - y0) / spanY * height;
                if (first) {
                    path.moveTo(x, y);
                    fill.moveTo(x, bottom);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
                fill.lineTo(x, y);
                lastX = x;
                if (line.isShowingPoints()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.getColor());
                    canvas.drawCircle(x, y, 3 * density, paint);
                }
            }
            if (first) continue;
            if (i == lineToFill) {
                fill.lineTo(lastX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getColor());
                paint.setAlpha(60);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF9E9E9E);
        paint.setTextSize(10 * density);
        if (xAxisLabels != null) {
            for (int i = 0; i < xAxisLabels.length; i++) {
                float x = left + width * i / Math.max(1, xAxisLabels.length - 1);
                canvas.drawText(xAxisLabels[i], Math.min(x, left + width - paint.measureText(xAxisLabels[i])), getHeight() - getPaddingBottom() - 2 * density, paint);
            }
        }
        if (formatString != null && rangeY) {
            canvas.drawText(String.format(formatString, maxY), left, top + 10 * density, paint);
        }
    }
}
