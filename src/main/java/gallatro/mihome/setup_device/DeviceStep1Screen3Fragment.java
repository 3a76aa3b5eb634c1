/*
 * Shows the third screen of setup step one: it inflates its layout and wires only a previous
 * arrow, which tells the DeviceFragment listed first in the fragment manager to switch back to
 * item 1. No forward arrow is wired here.
 */
package gallatro.mihome.setup_device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gallatro.mihome.R;

public class DeviceStep1Screen3Fragment extends Fragment
{

    public static DeviceStep1Screen3Fragment newInstance (String param1, String param2)
    {
        DeviceStep1Screen3Fragment fragment = new DeviceStep1Screen3Fragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = getActivity ().getLayoutInflater ().inflate (R.layout.fragment_device_step1_screen3, container, false);

        View imageViewDeviceStep1Screen3ArrowPrev = view.findViewById (R.id.imageview_devicestep1s3_arrowprev);
        // The tap throws if the fragment list is empty or its first entry is not a DeviceFragment.
        imageViewDeviceStep1Screen3ArrowPrev.setOnClickListener (new View.OnClickListener ()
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
