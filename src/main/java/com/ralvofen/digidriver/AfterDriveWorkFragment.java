/*
 * Inflates a fixed layout with no state or logic of its own; CurrentFragment.displayNextActivity
 * puts it in the next-activity container when the mode is 2 or 3.
 */
package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AfterDriveWorkFragment extends Fragment {

    private final static String TAG = "digiDriver";
    private final static boolean I = false;

    public AfterDriveWorkFragment() {
        // Required empty public constructor
    }

    /**
     * Passing false for attachToRoot leaves the attaching to the fragment system, which adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_after_drivework, container, false);
    }


}
