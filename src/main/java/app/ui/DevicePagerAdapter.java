/*
 * Supplies three history pages for one device: temperature at 0, humidity at 1 and motion at 2.
 * Each page fragment is built when requested and gets the same device as a parcelable under the
 * "device" key.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.device.Device2;

import app.sensor.history.HumidityFragment;
import app.sensor.history.MotionFragment;
import app.sensor.history.TemperatureFragment;

public class DevicePagerAdapter extends FragmentPagerAdapter {
    /**
     * Shared by every page; each fragment reads it from its own arguments.
     */
    private final Device2 device;

    public DevicePagerAdapter(FragmentManager fragmentManager, Device2 device) {
        super(fragmentManager);
        this.device = device;
    }

    @Override
    public int getCount() {
        // This must match the positions getItem can build, 0 to 2. getItem throws for any other position.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // The position picks the fragment type; positions above 2 or below 0 throw.
        if (position == 0) fragment = TemperatureFragment.newInstance();
        else if (position == 1) fragment = HumidityFragment.newInstance();
        else if (position == 2) fragment = MotionFragment.newInstance();
        else throw new RuntimeException("Invalid page selected");

        // A new Bundle per fragment, so no two pages share one argument object.
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);

        return fragment;
    }
}
