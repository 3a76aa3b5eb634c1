package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import callbacks.DashboardCallbacks;
import helpers.RequestHelper;
import gallatro.mihome.Dashboard;

/**
 * Keeps at most one PollTask. An AsyncTask instance can execute only once, so each start needs a
 * new task.
 */
public class DashboardPoller  {

    private Activity activity;
    private PollTask pollTask;

    public DashboardPoller(Activity activity) {
        this.activity = activity;

        pollTask = new PollTask();
    }

    public void cancelTask() {
        if (pollTask != null) {
            pollTask.isCancelled();
            pollTask.cancel(true);

            pollTask = null;
        }
    }

    public void startPolling() {
        if (pollTask != null) {
            cancelTask();
        }

        // Always true after cancelTask, which clears the field, so a new task is made for every
        // start.
        if (pollTask == null) {
            pollTask = new PollTask();
        }

        // The loop waits while the server is unreachable, so it runs beside the app's other
        // tasks (the sync tasks) rather than ahead of them on the serial executor.
        pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    class PollTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Loops on the background thread until RequestHelper.isReady reports true or the task
            // is cancelled; a cancelled task leaves the views as they are. The activity must
            // implement DashboardCallbacks, or the cast throws.
            while(!isCancelled() && !RequestHelper.isReady(activity)) {

                ((DashboardCallbacks)activity).onToolbarVisibilityChanged(false);
                if (activity instanceof Dashboard) {
                    if (((Dashboard)activity).getCurrentFragment() != null) {
                        ((Dashboard)activity).refreshCurrentFragment();
                    }
                    ((Dashboard)activity).requestRefresh();
                }


            }//end while
            if (isCancelled()) {
                return "";
            }
            ((DashboardCallbacks)activity).onToolbarVisibilityChanged(true);
            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            // Runs on the UI thread once the server answers: the current list syncs with it, and
            // the activity schedules the next reload.
            if (activity instanceof Dashboard) {
                ((Dashboard)activity).refreshCurrentFragment();
                ((Dashboard)activity).requestRefresh();
            }
            ((DashboardCallbacks)activity).scheduleRefresh();
        }
    }
}
