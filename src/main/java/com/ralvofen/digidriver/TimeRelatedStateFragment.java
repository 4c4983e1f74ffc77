package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment for the states
 */
public class TimeRelatedStateFragment extends Fragment {
    /**
     * Unused log tag and flag, matching the other fragments.
     */
    private final static String TAG = "digiDriver";
    private final static boolean I = false;

    public TimeRelatedStateFragment() {
        // Required empty public constructor
    }

    /**
     * Added by CurrentFragment into its time-related state container; attach is false because that
     * transaction places the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_time_related_state, container, false);
    }


}
