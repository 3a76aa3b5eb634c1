package callbacks;

/**
 * What DashboardPoller asks of the screen it polls for.
 */
public interface DashboardCallbacks {

    /** false slides the connection-failure view in, true slides it out. */
    void onToolbarVisibilityChanged(boolean hidden);

    /** Reloads the current list a little later. */
    void scheduleRefresh();
}
