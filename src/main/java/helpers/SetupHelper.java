package helpers;

import android.app.Activity;
import android.content.Intent;

import gallatro.mihome.Dashboard;
import gallatro.mihome.WebView;
import gallatro.mihome.setup_device.DeviceNew;

/**
 * The steps the setup screens share: the help page, naming the new device and leaving setup for
 * the device list.
 */
public class SetupHelper {

    public void openHelp(Activity activity) {
        Intent intent = new Intent(activity, WebView.class);
        intent.putExtra("url", "https://vendor.example/help");
        activity.startActivity(intent);
    }

    /**
     * DeviceNew asks for the name, finds the new device of deviceType on the server and sends its
     * label. title heads the screen, label names the kind of device, hint and example go with the
     * name field.
     */
    public void openNameDialog(Activity activity, String title, String label, String hint, String example,
                               String deviceType) {
        Intent intent = new Intent(activity, DeviceNew.class);
        intent.putExtra("title", title);
        intent.putExtra("deviceType", label);
        intent.putExtra("hint", hint);
        intent.putExtra("example", example);
        intent.putExtra("deviceEntity", deviceType);
        activity.startActivity(intent);
    }

    /** Leaves setup without naming: back to the device list. */
    public void skip(Activity activity) {
        Intent intent = new Intent(activity, Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
