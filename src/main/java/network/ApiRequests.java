package network;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ApiRequests {

    /**
     * A request whose answer reaches done as an ApiResponse; the caller adds it to the queue. A
     * request that gets no answer ends without a call.
     */
    public static Request<String> submit(Context context, String url, RequestParams params, Consumer<ApiResponse> done) {
        return new ApiRequest(url, params, body -> done.accept(new ApiResponse(body)), error -> { });
    }

    /**
     * Where the app's server answers. The hosts in the code are placeholders; the system property
     * "mihome.server" (e.g. http://127.0.0.1:8080) replaces everything before "/api/v1".
     */
    static String serverUrl(String url) {
        String server = System.getProperty("mihome.server");
        int path = url.indexOf("/api/v1");
        return server == null || server.isEmpty() || path < 0 ? url : server + url.substring(path);
    }

    /**
     * A POST to the app's server with the params as form fields, authorised with the stored e-mail
     * and API key. The body of the answer is handed to the listener as it came.
     */
    public static class ApiRequest extends Request<String> {

        private final Response.Listener<String> listener;
        private final RequestParams params;

        public ApiRequest(String url, RequestParams params, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
            super(Method.POST, serverUrl(url), errorListener);
            this.listener = listener;
            this.params = params;
        }

        public ApiRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            this(url, new RequestParams(), listener, errorListener);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return params.getParams();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            AppPrefs prefs = VolleyApplication.getHelper();
            String credentials = prefs.getEmail() + ":" + prefs.getApiKey();
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return Response.success(new String(response.data, StandardCharsets.UTF_8),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            listener.onResponse(response);
        }
    }
}
