package helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.device.Gateway;
import app.ui.MessageDialog;
import gallatro.mihome.R;
import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

public class RequestHelper {

    /** Commands are sent once: a retry could switch a device twice. */
    public static <T> Request<T> prepare(Request<T> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * SQL condition matching rows whose column holds one of the gateways' server ids, e.g.
     * "gateway_id = 12 or gateway_id = 15"; "" for no gateways.
     */
    public static String buildGatewayClause(String column, ArrayList<Gateway> gateways) {
        StringBuilder clause = new StringBuilder();
        for (Gateway gateway : gateways) {
            if (clause.length() > 0) clause.append(" or ");
            clause.append(column).append(" = ").append(gateway.deviceId);
        }
        return clause.toString();
    }

    /**
     * Turns a dial image from the angle it shows (from) to the angle of value on a min..max scale,
     * a full turn for the whole scale, and returns that angle.
     */
    public static float animateGauge(ImageView dial, float from, float value, float min, float max) {
        float to = 360f * (value - min) / (max - min);
        RotateAnimation rotation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        dial.startAnimation(rotation);
        return to;
    }

    /** The small icon of the app's notifications. */
    public static int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }

    /** Closes the progress dialog if it shows, then shows the message in the app's error dialog. */
    public static void showErrorDialog(Activity activity, String message, ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new MessageDialog(activity, message).show();
    }

    /**
     * Whether the app's server answers (any answer counts). Blocks, so call it off the main thread;
     * when the server does not answer it waits 5 s more before saying so, which paces a poll loop.
     */
    public static boolean isReady(Activity activity) {
        RequestFuture<String> future = RequestFuture.newFuture();
        VolleyApplication.getInstance().getRequestQueue()
                .add(new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/devices/list", future, future));
        try {
            future.get(15, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /** value held inside low..high. */
    public static double clamp(double value, double low, double high) {
        return Math.min(Math.max(value, low), high);
    }

    /** value on the scale fromLow..fromHigh moved to the same place on toLow..toHigh. */
    public static double mapRange(double value, double fromLow, double fromHigh, double toLow, double toHigh) {
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }
}
