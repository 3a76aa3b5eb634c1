package http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of an API request, built fluently: new RequestParams().put("id", 3).put("on", true).
 * Values are sent as their string form.
 */
public class RequestParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public RequestParams put(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
