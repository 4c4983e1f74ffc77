package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class AfterRestFragment extends Fragment {

    /**
     * Unused log tag and flag, kept alongside the same pair in every sibling fragment.
     */
    private final static String TAG = "digiDriver";
    private final static boolean I = false;


    /**
     * Fragments are recreated by reflection on restore, so this no-argument constructor must stay
     * public.
     */
    public AfterRestFragment() {
        // Required empty public constructor
    }

    /**
     * Passing false keeps the inflater from attaching the view; the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_after_rest, container, false);
    }

}
