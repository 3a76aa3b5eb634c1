/*
 * Measures a ListView, RecyclerView or ScrollView in one of two ways: how far it has scrolled from
 * the top, or how much content still lies below the visible area. The two list types estimate this
 * by assuming every row is as tall as one visible edge row. A ScrollView instead uses its real
 * scroll offset and the bottom of its first child. Any other view type, a null view, an empty list
 * or a missing adapter gives 0.
 */
package app.scroll;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollDistance {

    // Returns how far the view is scrolled from the top (isUp) or how far it can still scroll down.
    public int remainingScroll(View view, boolean isUp) {

        int scroll = 0;

        if (view == null) {
            return 0;
        } else if (view instanceof ListView) {
            ListView mListView = (ListView) view;

            if (mListView.getChildCount() > 0) {

                ListAdapter adapter = mListView.getAdapter();

                if (adapter == null) {
                    return 0;
                }

                if (isUp) {
                    View child = mListView.getChildAt(0);
                    // Rows above the first visible one times its height, plus the part of it
                    // hidden above the top. Example: position 3, height 100, top -20 gives 3*100 -
                    // (-20) = 320.
                    scroll = mListView.getFirstVisiblePosition() * child.getHeight() - child.getTop();
                } else {
                    View child = mListView.getChildAt(mListView.getChildCount() - 1);
                    // Rows after the last visible one times its height, plus the overhang of that
                    // row past the list's bottom. Example: 10 items, last visible 6, height 100,
                    // child bottom 550, list bottom 500 gives 3*100 + 550 - 500 = 350.
                    scroll = (adapter.getCount() - mListView.getLastVisiblePosition() - 1) * child.getHeight() + child.getBottom() - mListView.getBottom();
                }
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;

            if (recyclerView.getChildCount() > 0) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter == null) {
                    return 0;
                }

                if (isUp) {
                    View child = recyclerView.getChildAt(0);
                    // Same estimate as the ListView branch, using decorated sizes so that item
                    // decorations count toward row height and offset.
                    scroll = recyclerView.getChildLayoutPosition(child) * manager.getDecoratedMeasuredHeight(child) - manager.getDecoratedTop(child);
                } else {
                    View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    scroll = (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(child) - 1) * manager.getDecoratedMeasuredHeight(child) + manager.getDecoratedBottom(child) - recyclerView.getBottom();
                }
            }
        } else if (view instanceof ScrollView) {
            ScrollView mScrollView = (ScrollView) view;

            if (isUp) {
                scroll = mScrollView.getScrollY();
            } else {
                View bottomChild = mScrollView.getChildAt(0);
                // Content bottom minus the bottom edge of the viewport. Example: child bottom
                // 2000, height 800, scrollY 500 gives 2000 - 1300 = 700.
                scroll = bottomChild.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY());
            }
        }
        return scroll;
    }
}
