/*
 * Shows the second screen of setup step one: it inflates its layout and wires two arrows that
 * switch the DeviceFragment listed first in the fragment manager to item 0 (back) or item 2
 * (forward). Each tap looks that fragment up again instead of keeping a reference, so the screen
 * holds no state of its own.
 */
package gallatro.mihome.setup_device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gallatro.mihome.R;

public class DeviceStep1Screen2Fragment extends Fragment
{

    public static DeviceStep1Screen2Fragment newInstance (String param1, String param2)
    {
        DeviceStep1Screen2Fragment fragment = new DeviceStep1Screen2Fragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false matters because the fragment manager attaches the returned view itself;
        // the container only supplies layout parameters.
        View view = getActivity ().getLayoutInflater ().inflate (R.layout.fragment_device_step1_screen2, container, false);

        View imageViewDeviceStep1Screen2ArrowPrev = view.findViewById (R.id.imageview_devicestep1s2_arrowprev);
        imageViewDeviceStep1Screen2ArrowPrev.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // The first fragment in the manager is expected to be the hosting DeviceFragment
                ((DeviceFragment) getFragmentManager ().getFragments ().get (0)).setCurrentItem (0);
            }
        });

        View imageViewDeviceStep1Screen2ArrowNext = view.findViewById (R.id.imageview_devicestep1s2_arrownext);
        imageViewDeviceStep1Screen2ArrowNext.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                ((DeviceFragment) getFragmentManager ().getFragments ().get (0)).setCurrentItem (2);
            }
        });

        return view;
    }
}
