package util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a horizontal list whose pages are as wide as the list and hold pageSize items: a scroll
 * settles on the page that shows most, a fling moves one page on or back.
 */
public class PageSnapHelper extends SnapHelper {

    private final int pageSize;
    private RecyclerView recyclerView;

    public PageSnapHelper(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        return new int[] {layoutManager.getDecoratedLeft(targetView) - layoutManager.getPaddingLeft(), 0};
    }

    /** The first item of the page that shows most. */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        int width = recyclerView.getWidth();
        if (width == 0) {
            return null;
        }
        int page = Math.round((float) recyclerView.computeHorizontalScrollOffset() / width);
        return layoutManager.findViewByPosition(page * pageSize);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int width = recyclerView.getWidth();
        if (width == 0) {
            return RecyclerView.NO_POSITION;
        }
        int page = recyclerView.computeHorizontalScrollOffset() / width + (velocityX > 0 ? 1 : 0);
        return Math.min(page * pageSize, layoutManager.getItemCount() - 1);
    }
}
