/*
 * Draws a wrapped drawable only across a left-aligned strip whose width follows the drawable
 * level, clipped by a rounded-rectangle path so the strip keeps its rounded corners. Bounds,
 * level, state, alpha, color filter and visibility are passed on to the wrapped drawable. Its
 * invalidate and schedule requests come back through the Callback methods here and are re-sent
 * with this wrapper as the source. ClipState holds the wrapped drawable and radii and serves as
 * the ConstantState for copies.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * {@link android.graphics.drawable.ClipDrawable} with option to draw rounded corners.
 *
 */
public class ClipRoundDrawable extends Drawable implements Drawable.Callback {
    /**
     * Level at which the strip spans the full width; level 0 draws nothing.
     */
    private static final int MAX_LEVEL = 10000;
    /**
     * Reused by each draw call; inside draw a local named bounds shadows this field, which is read
     * there as r.
     */
    private final Rect bounds = new Rect();
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    /**
     * Eight values, an x and a y radius for each corner, in the order Path.addRoundRect expects.
     */
    private float[] radii;

    private ClipState state;

    public ClipRoundDrawable(Drawable drawable, float radius) {
        this(null, null);

        // A positive radius rounds all four corners equally; zero or less leaves all radii at 0,
        // giving square corners.
        if (radius > 0) {
            float[] rect = new float[8];
            for (int i = 0; i < 8; i++) {
                rect[i] = radius;
            }
            this.radii = rect;
        } else {
            radii = new float[8];
        }
        state.drawable = drawable;
        state.radii = radii;
        drawable.setCallback(this);
    }

    private ClipRoundDrawable(ClipState state, Resources res) {
        this.state = new ClipState(state, this, res);
        this.radii = this.state.radii;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect r = bounds;

        final Rect bounds = getBounds();
        final int level = getLevel();

        int w = bounds.width();
        final int iw = 0;
        // Since iw is 0, this leaves w * level / MAX_LEVEL in integer math; for example, width 200
        // at level 2500 gives 200 - 200*7500/10000 = 50 pixels.
        w -= (w + iw) * (MAX_LEVEL - level) / MAX_LEVEL;

        int h = bounds.height();

        clipPath.reset();
        r.set(bounds);

        // The path is built on the strip rather than the full bounds, so its right end is rounded
        // as well.
        r.right = r.left + w;
        clipRect.set(r);
        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW);

        // The save and restore calls keep the clip from affecting later drawing on the same
        // canvas.
        if ((w > 0) && (h > 0)) {
            canvas.save();
            canvas.clipPath(clipPath);
            state.drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs
                | state.drawable.getChangingConfigurations();
    }

    @Override
    public ConstantState getConstantState() {
        if (state.canCreateConstantState()) {
            // Stores the combined configurations so that drawables made from this state report
            // them too.
            state.changingConfigs = getChangingConfigurations();
            return state;
        }
        return null;
    }

    @Override
    public int getIntrinsicHeight() {
        return state.drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return state.drawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return state.drawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return state.drawable.getPadding(padding);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public boolean isStateful() {
        return state.drawable.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        state.drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        state.drawable.setLevel(level);
        // The strip width depends on the level, so a redraw is requested, and returning true
        // reports a visible change.
        invalidateSelf();
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return this.state.drawable.setState(state);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        state.drawable.setColorFilter(cf);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        state.drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }

    final static class ClipState extends ConstantState {
        private boolean constantStateReady;
        private boolean constantStateChecked;
        int changingConfigs;
        Drawable drawable;
        float[] radii;

        ClipState(ClipState clipState, ClipRoundDrawable clipRoundDrawable, Resources res) {
            // A null source gives an empty state for the public constructor to fill. Otherwise the
            // copy gets a new inner drawable from the source's constant state, using res when it
            // is given, and shares the source's radii array.
            if (clipState != null) {
                this.radii = clipState.radii;
                ConstantState constantState = clipState.drawable.getConstantState();

                this.drawable = (res != null) ? constantState.newDrawable(res) : constantState
                        .newDrawable();

                drawable.setCallback(clipRoundDrawable);
                constantStateChecked = true;
                constantStateReady = true;
            }
        }

        boolean canCreateConstantState() {
            // The wrapped drawable is asked only once, and the answer is cached.
            if (!constantStateChecked) {
                constantStateReady = (drawable.getConstantState() != null);
                constantStateChecked = true;
            }

            return constantStateReady;
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        @Override
        public Drawable newDrawable() {
            return new ClipRoundDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new ClipRoundDrawable(this, res);
        }
    }
}
