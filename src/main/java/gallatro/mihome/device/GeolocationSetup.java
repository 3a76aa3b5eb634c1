package gallatro.mihome.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Group2;
import app.device.Trigger;
import app.ui.MessageDialog;

import gallatro.mihome.R;

import geo.LocationComparator;

import network.AppPrefs;
import network.VolleyApplication;

/**
 * Takes the phone's location as the home of the selected device or group ("triggerType" extra),
 * which the location triggers measure from, then opens the triggers list with the same extras.
 */
public class GeolocationSetup extends AppCompatActivity implements LocationListener {

    private Location location;

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            onLocationChanged(locationManager.getLastKnownLocation(provider));
            locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (fix != null && LocationComparator.isBetterLocation(location, fix)) {
            location = fix;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void onClickSetLocation(View view) {
        if (location == null) {
            new MessageDialog(this, getString(R.string.geolocation_no_fix)).show();
            return;
        }

        AppPrefs prefs = VolleyApplication.getHelper();
        if (getIntent().getIntExtra("triggerType", 0) == Trigger.TriggerType.GROUP.getValue()) {
            Group2 group = Group2.findById(prefs.getSelectedGroupId());
            group.latitude = location.getLatitude();
            group.longitude = location.getLongitude();
            group.update();
        } else {
            Device2 device = DeviceDao.getDeviceById(prefs.getSelectedDeviceId());
            device.latitude = location.getLatitude();
            device.longitude = location.getLongitude();
            device.saveToDatabase();
        }

        Intent intent = new Intent(this, GeolocationSettings.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geolocation_setup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!hasPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPermission()) {
            requestLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }
}
