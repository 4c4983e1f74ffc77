/*
 * Inflates the rest-totals layout, shown as page 2 of TabsPagerAdapter, with no state or logic of
 * its own.
 */
package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class RestTotalsFragment extends Fragment {

    private final static String TAG = "digiDriver";
    private final static boolean I = false;

    public RestTotalsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rest_totals, container, false);
    }

    /**
     * Only defers to the superclass, since the fragment holds no view references to release.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
