/*
 * A ProgressBar whose progress drawable is rebuilt so that the progress and secondary-progress
 * layers are wrapped in ClipRoundDrawable, given a 60dp value in pixels. Every drawable passed to
 * setProgressDrawable goes through this wrapping.
 */
package adapters;

import app.ui.ClipRoundDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RoundIndicatorProgressBar extends ProgressBar {

    public RoundIndicatorProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundIndicatorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Converts dp to pixels using the display density; for example, 60dp at density 3 is 180px.
     */
    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Rebuilds layered drawables layer by layer. The progress and secondary
     * progress layers are wrapped in a ClipRoundDrawable; other drawables
     * are returned unchanged.
     */
    private Drawable wrapLayers(Drawable d, boolean isProgressLayer) {
        if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            int n = ld.getNumberOfLayers();
            Drawable[] layers = new Drawable[n];
            // Nested layer drawables are rebuilt too; for each leaf, only its own layer id decides
            // whether it gets wrapped.
            for (int i = 0; i < n; i++)
                layers[i] = wrapLayers(ld.getDrawable(i), ld.getId(i) == android.R.id.progress || ld.getId(i) == android.R.id.secondaryProgress);
            // Layer ids are copied to the new drawable so ProgressBar can still find its progress
            // layers by id.
            LayerDrawable wrapped = new LayerDrawable(layers);
            for (int i = 0; i < n; i++)
                wrapped.setId(i, ld.getId(i));
            return wrapped;
        } else {
            if (isProgressLayer)
                return new ClipRoundDrawable(d, dpToPx(getContext(), 60));
            else
                return d;
        }

    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(wrapLayers(d, false));
    }
}
