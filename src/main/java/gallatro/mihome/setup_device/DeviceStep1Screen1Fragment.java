/*
 * Shows the first screen of setup step one: it inflates its layout and wires a next arrow that
 * tells the DeviceFragment listed first in the fragment manager to switch to item 1. It keeps no
 * state and reads no arguments.
 */
package gallatro.mihome.setup_device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gallatro.mihome.R;

public class DeviceStep1Screen1Fragment extends Fragment
{

    public static DeviceStep1Screen1Fragment newInstance (String param1, String param2)
    {
        DeviceStep1Screen1Fragment fragment = new DeviceStep1Screen1Fragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container only supplies layout parameters, and false leaves attaching the view to
        // the fragment manager.
        View view = getActivity ().getLayoutInflater ().inflate (R.layout.fragment_device_step1_screen1, container, false);

        View imageViewDeviceStep1Screen1ArrowNext = view.findViewById (R.id.imageview_devicestep1s1_arrownext);
        imageViewDeviceStep1Screen1ArrowNext.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // The first fragment in the manager is expected to be the hosting DeviceFragment
                ((DeviceFragment) getFragmentManager ().getFragments ().get (0)).setCurrentItem (1);
            }
        });

        return view;
    }
}
