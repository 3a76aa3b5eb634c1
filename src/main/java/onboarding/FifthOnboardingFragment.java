/*
 * Builds the fifth onboarding page's view from its layout and gives it to the fragment's host.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import gallatro.mihome.R;

public class FifthOnboardingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater lf = getActivity().getLayoutInflater();
        // Uses the activity's inflater rather than the one passed in; false leaves adding the view
        // to the container to the fragment manager.
        View view = lf.inflate(R.layout.fragment_onboarding_fifth, container, false);

        return view;
    }
}
