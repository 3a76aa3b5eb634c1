package app.ui;

/**
 * Simple page selection listener
 *
 */
public interface PageSelectListener {
    /**
     * Method to handle any post page selection actions
     * @param position page number
     */
    public void onPageSelected(int position);
}
