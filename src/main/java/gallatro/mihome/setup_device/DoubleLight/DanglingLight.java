/*
 * Holds a light's label, side and container number, built either from direct values or from a JSON
 * object with the keys "container_number", "label" and "side".
 */
package gallatro.mihome.setup_device.DoubleLight;

import org.json.JSONException;
import org.json.JSONObject;

public class DanglingLight {
    public String name;
    public String side;
    public int containerId;

    public DanglingLight(String name, String layoutStyle, int containerId) {
        this.name = name;
        this.side = layoutStyle;
        this.containerId = containerId;
    }

    public DanglingLight(JSONObject dict) {
        try {
            this.containerId = dict.getInt("container_number");
            this.name = dict.getString("label");
            this.side = dict.getString("side");
        } catch (JSONException e) {
            // A missing or wrongly typed key is rethrown as an unchecked exception that carries
            // only the message.
            throw new RuntimeException(e.getMessage());
        }
    }
}
