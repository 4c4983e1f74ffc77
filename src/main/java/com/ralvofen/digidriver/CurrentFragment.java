/*
 * Hosts two child fragments in containers of its own layout, one for the next activity and one for
 * the time-related state, and swaps the next-activity child when given a new mode. onCreateView
 * must run before displayNextActivity, because it sets fragmentManager. currentMode starts at -1,
 * so the first call with any other mode performs a swap.
 */
package com.ralvofen.digidriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment for the current state, holding the next activity and
 * time related state child fragments.
 */
public class CurrentFragment extends Fragment {

    private final static String TAG = "digiDriver";
    private final static boolean I = false;

    private FragmentManager fragmentManager;

    private int currentMode = -1; // No mode yet

    public CurrentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current, container, false);

        fragmentManager = getChildFragmentManager();

        Fragment nextActivityFragment = new AfterUnknownFragment();
        Fragment timeRelatedStateFragment = new TimeRelatedStateFragment();

        // On first creation the children are added. After a state restore the child manager may
        // already hold restored children, so replace puts fresh ones in their place instead of
        // stacking a second pair.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.containerNextActivity, nextActivityFragment)
                    .add(R.id.containerTimeRelatedState, timeRelatedStateFragment)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.containerNextActivity, nextActivityFragment)
                    .replace(R.id.containerTimeRelatedState, timeRelatedStateFragment)
                    .commit();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Display the fragment for the driver's next activity, if the mode changed.
     *
     * @param mode for the new displayed activity
     */
    public void displayNextActivity(int mode) {
        Fragment nextActivityFragment = null;
        // When the mode is unchanged no transaction is made, so repeated calls with the same mode
        // keep the current child.
        if (currentMode != mode) {
            // Mode 0 maps to the after-rest view, and 2 or 3 map to the after-drive/work view.
            // Every other value, including 1 and negatives, maps to the unknown view.
            if (mode == 0) {
                nextActivityFragment = new AfterRestFragment();
            } else if (mode == 2 || mode == 3) {
                nextActivityFragment = new AfterDriveWorkFragment();
            } else {
                nextActivityFragment = new AfterUnknownFragment();
            }
            // Replace it
            fragmentManager.beginTransaction()
                    .replace(R.id.containerNextActivity, nextActivityFragment)
                    .commit();
            // Runs the commit at once, so the new child is in place before this method returns.
            fragmentManager.executePendingTransactions();

            // The mode is recorded only after a swap, so the check above always compares against
            // what is shown.
            currentMode = mode;

        }
    }
}
