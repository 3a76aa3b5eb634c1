/*
 * Draws three small white dots whose vertical lift and opacity follow one progress value. That
 * value can be animated through progressProperty, for example with ObjectAnimator.
 * setCurrentProgress recomputes each dot's offset and paint alpha, then postInvalidate schedules
 * onDraw. onDraw places the dots around a centre at a quarter of the width and half the height.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import helpers.RequestHelper;

import android.util.Property;

public class DotsView extends View {

    /**
     * Lets animation code read and write the progress by the name "dotsProgress" through
     * getCurrentProgress and setCurrentProgress.
     */
    public static final Property<DotsView, Float> progressProperty = new Property<DotsView, Float>(Float.class, "dotsProgress") {
        @Override
        public Float get(DotsView object) {
            return object.getCurrentProgress();
        }

        @Override
        public void set(DotsView object, Float value) {
            object.setCurrentProgress(value);
        }
    };

    /**
     * Four paints, but drawDots uses indexes 1, 2 and 3 for dots 0, 1 and 2, through (i + 1) % 4.
     */
    private final Paint[] dotPaints = new Paint[4];
    private int centerX;
    private int centerY;
    /**
     * Pixel values set here are overwritten in initPaints with dp-based sizes.
     */
    private float dotRadius = 11.0f;
    private float dotDistance = 0.4f;
    private float dotSpacing;
    private float angleSpan;
    private float firstDotOffset = 0f;
    private float secondDotOffset = 0f;
    private float thirdDotOffset = 0f;
    private float innerRadius;
    private float innerSpacing;
    /**
     * Values passed to RequestHelper.mapRange for each dot's lift: progress window easeMin to
     * easeRange, output easeOffset to easeAmplitude.
     */
    private float easeMin = 0.0f, easeRange = 0.1f, easeOffset = 0.0f, easeAmplitude = 6.5f;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void drawDots(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            float offset;
            if (i == 0)
                offset = firstDotOffset;
            else if (i == 1)
                offset = secondDotOffset;
            else
                offset = thirdDotOffset;

            // The angle term is scaled by dotDistance, only 0.1dp, so it moves a dot very little.
            // The horizontal spread comes from i * dotSpacing: at density 1, the dots sit about 0,
            // 8.75 and 17.5px right of centerX.
            double cX = centerX + dotDistance * Math.cos(Math.PI * (i * 120 - 10) / angleSpan) + i * dotSpacing;
            // Each dot's offset is added to y; the offsets are negated, so a lifted dot moves up.
            double cY = centerY + dotDistance * Math.sin(Math.PI * (i * 120 - 10) / angleSpan) + offset;

            // The int casts snap centres to whole pixels.
            canvas.drawCircle((int) cX, (int) cY, dotRadius, dotPaints[(i + 1) % dotPaints.length]);
        }
    }

    private void initPaints() {
        Resources res = getResources();
        // Sizes are given in dp and converted once to pixels for this display.
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.75f, res.getDisplayMetrics());
        dotDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.1f, res.getDisplayMetrics());
        angleSpan = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, res.getDisplayMetrics());
        dotSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.75f, res.getDisplayMetrics());
        easeMin = 0.0f;
        easeRange = 0.1f;
        easeOffset = 0.0f;
        easeAmplitude = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.63f, res.getDisplayMetrics());
        for (int i = 0; i < dotPaints.length; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setStyle(Paint.Style.FILL);
            dotPaints[i].setColor(Color.WHITE);
            // Alpha 0 keeps the dots invisible until the first setCurrentProgress call sets their
            // alphas.
            dotPaints[i].setAlpha(0);
        }
    }

    /**
     * Each dot has its own start point (0, 0.32, 0.48). Progress is clamped to that start and 1,
     * then passed with that range and the 130–255 alpha bounds to RequestHelper.mapRange.
     */
    private void updateAlphas() {
        float alphaProgress1 = (float) RequestHelper.clamp(progress, 0, 1);
        float alphaProgress2 = (float) RequestHelper.clamp(progress, 0.32f, 1);
        float alphaProgress3 = (float) RequestHelper.clamp(progress, 0.48f, 1);
        int minAlpha = 130;
        int maxAlpha = 255;
        int alpha1 = (int) RequestHelper.mapRange(alphaProgress1, 0, 1, minAlpha, maxAlpha);
        int alpha2 = (int) RequestHelper.mapRange(alphaProgress2, 0.32f, 1, minAlpha, maxAlpha);
        int alpha3 = (int) RequestHelper.mapRange(alphaProgress3, 0.48f, 1, minAlpha, maxAlpha);
        dotPaints[0].setAlpha(alpha1);
        dotPaints[1].setAlpha(alpha1);
        dotPaints[2].setAlpha(alpha2);
        dotPaints[3].setAlpha(alpha3);
    }

    /**
     * Splits progress into bands: up to 0.16 only the first dot moves, up to 0.32 the second
     * joins, and up to 0.48 all three move. After that, the first dot's input becomes 0.64 -
     * progress, the second's 0.8 - progress and the third's 1 - progress. Past 0.64 the first dot
     * is reset to 0, and past 0.8 the second is too.
     */
    private void updateOffsets() {
        if (progress <= 0.16f) {
            firstDotOffset = (float) -RequestHelper.mapRange(progress, easeMin, easeRange, easeOffset, easeAmplitude);
            secondDotOffset = 0;
            thirdDotOffset = 0;
        } else if (progress <= 0.32f) {
            firstDotOffset = (float) -RequestHelper.mapRange(progress, easeMin, easeRange, easeOffset, easeAmplitude);
            secondDotOffset = (float) -RequestHelper.mapRange(progress - 0.16, easeMin, easeRange, easeOffset, easeAmplitude);
            thirdDotOffset = 0;
        } else if (progress <= 0.48f) {
            thirdDotOffset = (float) -RequestHelper.mapRange(progress - 0.32, easeMin, easeRange, easeOffset, easeAmplitude);
            secondDotOffset = (float) -RequestHelper.mapRange(progress - 0.16, easeMin, easeRange, easeOffset, easeAmplitude);
            firstDotOffset = (float) -RequestHelper.mapRange(0.64f - progress, easeMin, easeRange, easeOffset, easeAmplitude);
        } else if (progress <= 0.64f) {
            thirdDotOffset = (float) -RequestHelper.mapRange(progress - 0.32, easeMin, easeRange, easeOffset, easeAmplitude);
            secondDotOffset = (float) -RequestHelper.mapRange(0.8 - progress, easeMin, easeRange, easeOffset, easeAmplitude);
            firstDotOffset = (float) -RequestHelper.mapRange(0.64f - progress, easeMin, easeRange, easeOffset, easeAmplitude);
        } else {
            firstDotOffset = 0;
            if (progress <= 0.8f) {
                thirdDotOffset = (float) -RequestHelper.mapRange(1f - progress, easeMin, easeRange, easeOffset, easeAmplitude);
                secondDotOffset = (float) -RequestHelper.mapRange(0.8 - progress, easeMin, easeRange, easeOffset, easeAmplitude);
            } else {
                secondDotOffset = 0;
                thirdDotOffset = (float) -RequestHelper.mapRange(1f - progress, easeMin, easeRange, easeOffset, easeAmplitude);
            }
        }
    }

    /**
     * Read by progressProperty during animation.
     */
    public float getCurrentProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDots(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The dots are drawn from a quarter of the width, not the middle, and run to the right
        // from there.
        centerX = w / 4;
        centerY = h / 2;

        innerRadius = dotRadius;
        innerSpacing = dotDistance;
    }

    private float progress = 0.0f;

    /**
     * Offsets and alphas are updated before postInvalidate. postInvalidate may be called off the
     * UI thread.
     */
    public void setCurrentProgress(float currentProgress) {
        this.progress = currentProgress;
        updateOffsets();
        updateAlphas();
        postInvalidate();

    }

}
