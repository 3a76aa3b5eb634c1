/*
 * Draws a fixed zig-zag line across the screen width and can animate it being drawn from start to
 * end. buildPath creates the path and paint that onDraw needs. It then either just invalidates, or
 * starts an ObjectAnimator on "phase", which calls setPhase with values from 1 to 0 over three
 * seconds.
 */
package adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import gallatro.mihome.R;

public class PathView extends View {

    Path path;
    float pathLength;
    Paint paint;
    Context context;

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Uses one dash and one gap, each as long as the whole path. The phase shifts the pattern:
     * with length 1000, phase 1 hides the whole line, 0.4 shows 60% of it, and 0 shows all of it.
     */
    private static PathEffect createDashEffect(float pathLength, float phase, float offset) {
        float[] intervals = new float[2];
        intervals[0] = pathLength;
        intervals[1] = pathLength;
        return new DashPathEffect(intervals, Math.max(phase * pathLength, offset));
    }

    public void buildPath(boolean isResume) {


        // On resume the width comes from the activity's display through deprecated getters;
        // otherwise it comes from getSize on the default display.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        int width, height;

        if (isResume) {
            Activity activity = (Activity) context;
            display = activity.getWindowManager().getDefaultDisplay();
            width = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated

        } else {
            display.getSize(size);
            width = size.x;

        }


        // 200dp is the vertical unit: each y is padding - k * padding / 800. At density 2, padding
        // is 400, so k = 450 puts the point at 175, and the stroke is 5px.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

        // 18 segments give 19 points from x = 0 to 18 * gap. Integer division can leave the end
        // short of the width by up to 17px.
        int gap = width / 18;

        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.graph_line));
        paint.setStrokeWidth(10 * padding / 800);
        paint.setStyle(Paint.Style.STROKE);
        path = new Path();

        path.moveTo(0, padding - 150 * padding / 800);
        path.lineTo(gap * 1, padding - 270 * padding / 800);
        path.lineTo(gap * 2, padding - 290 * padding / 800);
        path.lineTo(gap * 3, padding - 450 * padding / 800);
        path.lineTo(gap * 4, padding - 310 * padding / 800);
        path.lineTo(gap * 5, padding - 240 * padding / 800);
        path.lineTo(gap * 6, padding - 150 * padding / 800);
        path.lineTo(gap * 7, padding - 201 * padding / 800);
        path.lineTo(gap * 8, padding - 250 * padding / 800);
        path.lineTo(gap * 9, padding - 380 * padding / 800);
        path.lineTo(gap * 10, padding - 270 * padding / 800);
        path.lineTo(gap * 11, padding - 230 * padding / 800);
        path.lineTo(gap * 12, padding - 105 * padding / 800);
        path.lineTo(gap * 13, padding - 120 * padding / 800);
        path.lineTo(gap * 14, padding - 190 * padding / 800);
        path.lineTo(gap * 15, padding - 280 * padding / 800);
        path.lineTo(gap * 16, padding - 230 * padding / 800);
        path.lineTo(gap * 17, padding - 300 * padding / 800);
        path.lineTo(gap * 18, padding - 270 * padding / 800);

        // The length is measured once so the dash effect covers exactly the drawn line.
        PathMeasure pm = new PathMeasure(path, false);
        pathLength = pm.getLength();


        // On resume the new paint has no path effect, so the whole line is drawn at once without
        // animating.
        if (isResume) {
            invalidate();
        } else {
            // ObjectAnimator finds setPhase from the "phase" name and runs it from fully hidden to
            // fully shown after a 100ms delay.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "phase", 1.0f, 0.0f);
            objectAnimator.setStartDelay(100);
            objectAnimator.setDuration(3000);
            objectAnimator.start();
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }


    /**
     * Builds a new dash effect for each animation frame and redraws; pathLength must already be
     * set by buildPath.
     */
    public void setPhase(float phase) {
        paint.setPathEffect(createDashEffect(pathLength, phase, 0.0f));
        invalidate();
    }


}
