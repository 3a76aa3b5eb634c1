package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.device.Device2;

import app.sensor.history.HumidityFragment;
import app.sensor.history.MotionFragment;
import app.sensor.history.TemperatureFragment;

public class DevicePagerAdapter extends androidx.fragment.app.r_2 {
    private final Device2 device;

    public DevicePagerAdapter(androidx.fragment.app.m_2 fragmentManager, Device2 device) {
        super(fragmentManager);
        this.device = device;
    }

    @Override
    public int d() {
        // This must match the positions p can build, 0 to 2. p throws for any other position.
        return 3;
    }

    @Override
    public Fragment p(int position) {
        Fragment fragment;

        if (position == 0) fragment = TemperatureFragment.newInstance();
        else if (position == 1) fragment = HumidityFragment.newInstance();
        else if (position == 2) fragment = MotionFragment.newInstance();
        else throw new RuntimeException("Invalid page selected");

        // Every page gets the same device under the key "device".
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        fragment.A1(bundle);

        return fragment;
    }
}
