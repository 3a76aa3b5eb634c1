package helpers;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.ArrayList;

import app.device.Gateway;
import gallatro.mihome.R;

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

    /** The small icon of the app's notifications. */
    public static int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }
}
