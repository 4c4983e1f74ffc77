package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class AfterUnknownFragment extends Fragment {

    /**
     * Unused log tag and flag, matching the other fragments.
     */
    private final static String TAG = "digiDriver";
    private final static boolean I = false;


    /**
     * Shown for any mode other than 0, 2 or 3, and initially before any mode arrives.
     */
    public AfterUnknownFragment() {
        // Required empty public constructor
    }

    /**
     * Attach is false because the fragment manager places the returned view into its container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_after_unknown, container, false);
    }


}
