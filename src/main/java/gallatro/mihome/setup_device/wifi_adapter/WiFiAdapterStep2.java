/*
 * Collects the home WiFi name and password that the plug will be given, then hands both to
 * WiFiAdapterStep3 as intent extras. On API 23 and later it asks for coarse location before
 * reading the current SSID, since Android withholds the SSID without it. The name is prefilled
 * either in onCreate or, after a later grant, in onRequestPermissionsResult. Two text watchers
 * keep the continue button visible only while both fields hold text, and a checkbox switches the
 * password between masked and plain.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import gallatro.mihome.R;

import helpers.SetupHelper;
import network.ApiResponse;

import org.json.JSONObject;

public class WiFiAdapterStep2 extends AppCompatActivity {

    /**
     * Anchor view for every Snackbar on this screen; assigned in onCreate before any permission
     * prompt can need it.
     */
    private View mainLayout;

    private JSONObject pendingConfig = null;
    private final String setupPath = "/pending_wifi_sockets/setup_template";

    private String currentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // Android reports this placeholder when the SSID can't be read, for example without
        // location permission; mapping it to null lets fillSsid leave the field empty instead of
        // showing it.
        return "<unknown ssid>".equals(ssid) ? null : ssid;
    }

    private void onShowPasswordToggled(CompoundButton chkBox, boolean checked) {
        EditText pwField = (EditText)findViewById(R.id.passwordText);
        // Checked shows the password as typed; unchecked masks it again.
        if (checked) {
            pwField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            pwField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    private void fillSsid(String ssId) {
        EditText ssidField = (EditText)findViewById(R.id.ssIdText);
        if (ssId != null) {
            // Android wraps a UTF-8 SSID in double quotes, so a network named HomeNet arrives with
            // quotes around it and is shown as HomeNet; a null SSID clears the field.
            ssidField.setText(ssId.replace("\"", ""));
        } else {
            ssidField.setText("");
        }
    }

    private void watchPasswordField() {
        EditText pwField = (EditText)findViewById(R.id.passwordText);
        pwField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // A watcher only sees its own field's text, so it reads the SSID field directly;
                // both must be non-empty for the button to show.
                Editable idEd = ((EditText)findViewById(R.id.ssIdText)).getText();
                if (editable.length() > 0 && idEd.length() > 0) {
                    findViewById(R.id.goToSettingsButton).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.goToSettingsButton).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        });
    }

    private void watchSsidField() {
        EditText idField = (EditText)findViewById(R.id.ssIdText);
        idField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Mirror of the password watcher: typing an SSID while the password is still empty
                // keeps the button hidden, and one character in either field, once the other has
                // text, shows it.
                Editable passwordEd = ((EditText)findViewById(R.id.passwordText)).getText();
                if (editable.length() > 0 && passwordEd.length() > 0) {
                    findViewById(R.id.goToSettingsButton).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.goToSettingsButton).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        });
    }

    /**
     * Both watchers are needed because either field may be the last one edited.
     */
    private void watchInputFields() {
        watchSsidField();
        watchPasswordField();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep3(View view) {
        Intent intent = new Intent(this, WiFiAdapterStep3.class);
        intent.putExtra("destination", "WiFiAdapterStep3");
        intent.putExtra("fromDevice", true);
        EditText ssidField = (EditText)findViewById(R.id.ssIdText);
        // These keys are the ones WiFiAdapterStep3.onConnected reads back; the texts are passed
        // exactly as typed, with no trimming.
        intent.putExtra("com.gallatro.mihome.ssid", ssidField.getText().toString());
        EditText pwdField = (EditText)findViewById(R.id.passwordText);
        intent.putExtra("com.gallatro.mihome.wifi_password", pwdField.getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_adapter_step2);

        CheckBox cb = (CheckBox)findViewById(R.id.checkBox);
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> onShowPasswordToggled(buttonView, isChecked));

        mainLayout = findViewById(R.id.main_layout);

        // Runtime permission prompts exist only from API 23; older versions go straight to the
        // SSID prefill.
        if (android.os.Build.VERSION.SDK_INT >= 23) {

            // Check if the Coarse Location permission is already available.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Coarse location permission is not granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Show an additional rationale for the permission.
                    // This happens if the user denied the permission previously.
                    Snackbar.make(mainLayout, R.string.permission_coarse_location_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Request the permission
                                    ActivityCompat.requestPermissions(WiFiAdapterStep2.this,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            101);
                                }
                            })
                            .show();
                    // Returning here skips the SSID prefill below; the grant callback fills it.
                    // The button starts hidden and the watchers are attached first.
                    findViewById(R.id.goToSettingsButton).setVisibility(View.INVISIBLE);
                    watchInputFields();
                    return;
                } else {
                    // Position Permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            101);
                }
            }
        }

        // Reached when permission is already held, on older APIs, or right after a direct request;
        // in that last case the SSID may not be readable yet, and the field stays empty until the
        // grant callback fills it.
        fillSsid(currentSsid());
        // The watchers are attached after the prefill, so setting the SSID here does not run them;
        // with the password empty, the button would stay hidden anyway.
        findViewById(R.id.goToSettingsButton).setVisibility(View.INVISIBLE);
        watchInputFields();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the request code passed to both requestPermissions calls in onCreate; any other
        // code goes to the superclass.
        if (requestCode == 101) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Coarse location permission granted");
                Snackbar.make(mainLayout, "Device Location permission has now been granted." , Snackbar.LENGTH_SHORT)
                        .show();
                // Filling the SSID now runs the already attached SSID watcher, which keeps the
                // button hidden until a password is typed.
                fillSsid(currentSsid());
            } else {
                System.out.println("Device Location permission was NOT granted.");
                // A denial only shows a message; the fields stay usable for manual entry.
                Snackbar.make(mainLayout, "Device Location permission was NOT granted. Can't set up WiFi Smart Plug.",
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void openHelpPage(View v)
    {
        SetupHelper ro = new SetupHelper();
        ro.openHelp(this);
    }
}
