/*
 * Draws a row or column of page dots for a bound ViewPager and lets touches on the dots move that
 * pager. setViewPager makes this view the pager's page-change listener. onPageScrolled,
 * onPageScrollStateChanged and onPageSelected store the page, offset and scroll state, pass each
 * event on to an optional extra listener, and invalidate so onDraw can move the filled dot.
 * onMeasure and onDraw use the same spacing rule: each dot centre is three radii plus 17dp after
 * the previous one. Taps away from the middle step the pager by one page, drags fake-drag it, and
 * SavedState carries the current page across recreation.
 */
package adapters;

import app.ui.PagerListener;
import app.ui.PageSelectListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import gallatro.mihome.R;

/**
 * Draws circles (one for each view). The current view position is filled and
 * others are only stroked.
 */
public class CirclePageIndicatorOnboarding extends View implements PagerListener {

    /**
     * Paint flag 1 is anti-aliasing. pagePaint fills the inside of each page dot, strokePaint
     * draws its ring, and fillPaint draws the current-page dot on top of both.
     */
    private final Paint pagePaint = new Paint(1);
    private final Paint strokePaint = new Paint(1);
    private final Paint fillPaint = new Paint(1);
    /**
     * Dot radius in pixels; it is also the spacing unit, because dot centres are 3 * radius plus
     * 17dp apart.
     */
    private float radius;
    /**
     * When true, onDraw shifts the whole row so it sits halfway between the paddings on the long
     * axis.
     */
    private boolean centered;
    /**
     * When true, the filled dot jumps straight to lastSelectedPage instead of sliding with
     * positionOffset while the pager scrolls.
     */
    private boolean snap;
    /**
     * 0 lays the dots out horizontally; any other stored value makes onDraw and onMeasure use the
     * vertical layout.
     */
    private int orientation;
    /**
     * Null until setViewPager is called; onMeasure, onDraw and onTouchEvent each check for that.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Page the pager reports while scrolling, also set by setCurrentItem and by onPageSelected
     * when it is allowed to update.
     */
    private int currentPage;
    /**
     * Page drawn as filled when snap is on; it changes only in onPageSelected, when snap is on or
     * the pager is idle, and on restore.
     */
    private int lastSelectedPage;
    /**
     * Fraction of the way from currentPage to the next page, used when snap is off to slide the
     * filled dot between dots.
     */
    private float positionOffset;
    private int scrollState;
    /**
     * X of the active pointer at the last down or dragging move; each drag delta is measured from
     * it.
     */
    private float lastMotionX = -1;
    /**
     * Pointer being followed for drags, or -1 after an up or cancel.
     */
    private int activePointerId = -1;
    /**
     * Becomes true once a move exceeds touchSlop and stays true until up or cancel, so small
     * jitters never start a drag.
     */
    private boolean dragging;
    private int touchSlop;
    /**
     * Optional callback that notifyPageTask tells about each selected page.
     */
    private PageSelectListener pageTask;
    /**
     * The context must be an Activity; the cast in both constructors throws ClassCastException
     * otherwise.
     */
    private Activity activity;

    /**
     * Inflation entry point; it passes the indicator's style attribute so theme-level defaults
     * apply.
     */
    public CirclePageIndicatorOnboarding(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
        activity = (Activity) context;
    }

    public CirclePageIndicatorOnboarding(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        activity = (Activity) context;

        // In the layout editor, resource and style reading is skipped, so radius and touchSlop
        // stay 0 and the paints keep their defaults.
        if (isInEditMode())
            return;

        //Load defaults from resources
        final Resources res = getResources();
        // Fallbacks used when the style gives no value. The page fill and the stroke read the same
        // colour resource.
        final int defaultPageColor = res.getColor(R.color.circle_indicator_stroke_color);
        final int defaultFillColor = res.getColor(R.color.main_colour);
        final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width_onboarding);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius_onboarding);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        //Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        // Each index is a position in R.styleable.CirclePageIndicator, so reordering that array changes which
        // attribute each line reads.
        centered = a.getBoolean(2, defaultCentered);
        orientation = a.getInt(0, defaultOrientation);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(4, defaultPageColor));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(7, defaultStrokeColor));
        // The stroke width also decides, in onDraw, whether rings are drawn at all and how far the
        // inner fill shrinks.
        strokePaint.setStrokeWidth(a.getDimension(8, defaultStrokeWidth));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(3, defaultFillColor));
        radius = a.getDimension(5, defaultRadius);
        snap = a.getBoolean(6, defaultSnap);
        // A background set in the style replaces the view's own background only when one is given.
        Drawable background = a.getDrawable(1);
        if (background != null) {
            setBackground(background);
        }
        // Must come after the last read from a; the typed array is returned to the system here.
        a.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging slop scaled for the display; onTouchEvent starts a drag only after the finger
        // moves farther than this.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    /**
     * Gives the size along the dot row. onMeasure uses it for the width when horizontal and for
     * the height when vertical. An exact spec, or no bound pager, returns the spec size as is.
     */
    private int measureWidth(int measureSpec) {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        // getAdapter() is assumed non-null here because setViewPager refuses a pager without an
        // adapter.
        if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = viewPager.getAdapter().getCount();
            // Each dot takes its diameter plus a one-radius gap, and the 17dp spacing onDraw adds
            // once before the row and between dots; 1 more covers the truncating cast.
            final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
            // Example: 3 dots, radius 10, 17dp = 34px at density 2, no padding gives 60 + 20 + 102
            // + 1 = 183px. UNSPECIFIED keeps the full value.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + count * padding + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the row is cut down to the parent's limit, which can clip the last
                // dots.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Gives the size across the dot row: one diameter plus padding, plus 1 to cover the truncating
     * cast. For example, radius 10 with 4px top and bottom padding gives 29.
     */
    private int measureHeight(int measureSpec) {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Stores the pager's position and offset on every scroll frame; onDraw reads them when
        // snap is off to place the sliding dot.
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();

        // The indicator holds the pager's only listener slot, so events go on to the extra
        // listener from setOnPageChangeListener.
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    // Scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored for onPageSelected(), which moves the filled dot at once only when snap is on or the pager is
        // idle.
        scrollState = state;

        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    // Page selected
    @Override
    public void onPageSelected(int position) {
        // While dragging or settling with snap off, onPageScrolled already tracks the page, so the
        // selection is stored only under snap or when idle.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            lastSelectedPage = position;
            invalidate();
        }

        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }

        // The page task hears every selection, whatever the snap setting or scroll state.
        notifyPageTask(position);
    }

    /**
     * Called from onPageSelected; does nothing when no task has been set.
     */
    public void notifyPageTask(int position) {
        if (pageTask != null) {
            pageTask.onPageSelected(position);
        }
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Same 17dp gap that measureWidth adds, converted to pixels for the current display.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());

        if (viewPager == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If the page count has dropped below currentPage, the pager moves to the last page and
        // this frame draws nothing; setCurrentItem invalidates, so the next frame draws it.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;

        int shortPaddingBefore;

        // 0 = horizontal
        if (orientation == 0) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Distance between neighbouring centres is threeRadius plus padding: one diameter plus a
        // one-radius gap plus 17dp.
        float threeRadius = 3 * radius;
        float shortOffset = shortPaddingBefore + radius;
        // Centre of the first dot: leading padding, then one radius, then the 17dp gap.
        float longOffset = longPaddingBefore + radius + padding;
        if (centered) {
            // Example: width 400, no padding, 3 dots, radius 10, 17dp = 34px gives 200 - (90 +
            // 102) / 2 = 104 added, so the first centre moves to 148.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) + (count * padding)) / 2.0f;
        }

        float dX;
        float dY;

        // The fill shrinks by half the stroke so it sits inside the ring. For example, radius 10
        // with stroke 2 gives a fill radius of 9.
        float pageFillRadius = radius;
        if (strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        //Draw stroked circles
        for (int iLoop = 0; iLoop < count; iLoop++) {
            // Centre of dot iLoop on the long axis; with a 64px step, dot 2 sits 128px after the
            // first.
            float drawLong = longOffset + (iLoop * threeRadius) + (iLoop * padding);
            if (orientation == 0) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            //Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
            }

            //Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != radius) {
                canvas.drawCircle(dX, dY, radius, strokePaint);
            }

        }

        //Draw the filled circle according to the current page
        int page = snap ? lastSelectedPage : currentPage;
        float cx = page * threeRadius + page * padding;
        if (!snap) {
            cx += positionOffset * (threeRadius + padding);
        }

        if (orientation == 0) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }

        // The filled dot is 2px smaller than the page dots, so part of each dot's ring and fill
        // shows around it.
        canvas.drawCircle(dX, dY, radius - 2, fillPaint);

    }

    /**
     * For vertical layout the roles swap: the width spec gets the cross-axis size and the height
     * spec gets the row length.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    /**
     * lastSelectedPage is restored too, so snap mode shows the saved page; requestLayout measures
     * and draws the view again.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        lastSelectedPage = currentPage;
        requestLayout();
    }

    /**
     * Only currentPage is saved; the offset, snap and paint settings come back from the
     * constructor and style.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    /**
     * Handles taps that step the pager by one page and drags that are passed on to it through fake
     * dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the base View consumes the event, for example through a click listener, the
        // indicator's own handling is skipped.
        if (super.onTouchEvent(ev)) {
            return true;
        }
        // With no pager or no pages the event is not consumed, so later events in the gesture do
        // not reach this method.
        if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) {
            return false;
        }

        // Masking drops the pointer-index bits, so secondary pointer downs and ups match their
        // cases below.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first finger becomes the active pointer and sets the reference x.
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastMotionX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // The delta is taken from the active pointer, so lifting another finger mid-drag
                // does not make the pager jump.
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, activePointerIndex);
                final float deltaX = x - lastMotionX;

                if (!dragging) {
                    // lastMotionX is not updated before this point, so the first drag delta covers
                    // the whole distance from the down.
                    if (Math.abs(deltaX) > touchSlop) {
                        dragging = true;
                    }
                }

                if (dragging) {
                    lastMotionX = x;
                    // The fake drag starts on the first dragging move and then moves the pager by
                    // the same pixel delta each time.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release without a drag counts as a tap. The thresholds are width/3 and
                // 2*width/3: at width 600, x < 200 goes back and x > 400 goes forward, within page
                // bounds.
                if (!dragging) {
                    int count = viewPager.getAdapter().getCount();
                    float oneSixthWidth = getWidth() / 6.0f;
                    float oneSixthMiddle = getWidth() / 2.0f;
                    if (currentPage > 0) {
                        if (ev.getX() < (oneSixthMiddle - oneSixthWidth)) {
                            // A cancel still consumes the tap but does not change the page.
                            if (action != MotionEvent.ACTION_CANCEL) {
                                viewPager.setCurrentItem(currentPage - 1);
                            }
                            return true;
                        }
                    }
                    if (currentPage < count - 1) {
                        if (ev.getX() > (oneSixthMiddle + oneSixthWidth)) {
                            if (action != MotionEvent.ACTION_CANCEL) {
                                viewPager.setCurrentItem(currentPage + 1);
                            }
                            return true;
                        }
                    }

                }

                // Ends the gesture; ending the fake drag lets the pager settle on a page.
                dragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging())
                    viewPager.endFakeDrag();
                break;

            // A new finger takes over as the active pointer, and its x becomes the reference.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                lastMotionX = MotionEventCompat.getX(ev, index);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            // If the active finger lifts, whichever of indices 0 and 1 remains takes over; x is
            // then read again for the active pointer.
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        // Every event is consumed once a non-empty pager is bound, so the rest of the gesture
        // keeps arriving here.
        return true;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Throws when no pager is bound. currentPage is set at once, without waiting for the pager's
     * scroll callback.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Receives every pager event that this view passes on, because the pager's own listener slot
     * is taken by the indicator.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setOnPageTask(PageSelectListener t) {
        pageTask = t;
    }

    /**
     * Only 0 and 1 are accepted. requestLayout is needed because the measured axes swap.
     */
    public void setOrientation(int orientation) {
        // 0 = horizontal, 1 = vertical
        switch (orientation) {
            case 0:
            case 1:
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Binding the same pager again does nothing. Binding a new pager detaches the old one and sets
     * this view as the new pager's listener, replacing any listener it had.
     */
    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Parcels the base view state plus currentPage. CREATOR is the factory Parcelable uses to
     * rebuild it.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The read order must match writeToParcel: base state first, then currentPage.
         */
        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
