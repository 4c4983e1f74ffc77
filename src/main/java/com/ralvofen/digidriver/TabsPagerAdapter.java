/*
 * Supplies the five main tab pages to a view pager and caches each page fragment by position in
 * the public fragments array. getItem creates a page only when its slot is empty. instantiateItem
 * then overwrites the slot with whatever the base adapter returns, which may be a fragment the
 * manager already held from before a restore. The array lets other code reach a live page, such as
 * the CurrentFragment at index 0.
 */
package com.ralvofen.digidriver;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final static String TAG = "digiDriver";
    private final static boolean I = false;

    /**
     * Page positions 0 to 4, each an offset from CURRENT_FRAGMENT. They double as indexes into
     * fragments.
     */
    public static final int CURRENT_FRAGMENT = 0;
    public static final int DRIVE_TOTALS_FRAGMENT = CURRENT_FRAGMENT + 1;
    public static final int REST_TOTALS_FRAGMENT = CURRENT_FRAGMENT + 2;
    public static final int WORK_TOTALS_FRAGMENT = CURRENT_FRAGMENT + 3;
    public static final int INFO_FRAGMENT = CURRENT_FRAGMENT + 4;


    private final int length = 5;
    /**
     * Sized by length, so every position must stay below 5.
     */
    public Fragment[] fragments = new Fragment[length];

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case CURRENT_FRAGMENT:

                if( fragments[i] == null)
                    fragments[i] = new CurrentFragment();
                return fragments[i];
            case DRIVE_TOTALS_FRAGMENT:
                if( fragments[i] == null)
                    fragments[i] = new DriveTotalsFragment();
                return fragments[i];
            case REST_TOTALS_FRAGMENT:
                if( fragments[i] == null)
                    fragments[i] = new RestTotalsFragment();
                return fragments[i];
            case WORK_TOTALS_FRAGMENT:
                if( fragments[i] == null)
                    fragments[i] = new WorkTotalsFragment();
                return fragments[i];
            case INFO_FRAGMENT:
                if( fragments[i] == null)
                    fragments[i] = new InfoFragment();
                return fragments[i];
        }

        // Positions outside 0..4 give null; getCount keeps the pager from asking for them.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base adapter reuses a fragment it finds in the manager and calls getItem only when
        // none exists.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // save the appropriate reference depending on position
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {

        return length; // number of fragments needed
    }

}
