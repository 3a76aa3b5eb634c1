package app.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager listener and control interface.
 *
 */
public interface PagerListener extends ViewPager.OnPageChangeListener {
    /**
     * Sets viewpager to listen towards
     * @param mViewPager
     */
    public void setViewPager(ViewPager mViewPager);
}
