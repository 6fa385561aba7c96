package com.obtanor.atworkseries.doctor_v2.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;

/**
 * Fragment pager adapter that keeps the instantiated fragments in a SparseArray keyed by position.
 */
public abstract class CachingFragmentPagerAdapter extends n {

    /**
     * Holds a fragment per position from the moment j creates it until b is called for that
     * position.
     */
    private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();


    public CachingFragmentPagerAdapter(i fm) {
        super(fm);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        // Drops the cached entry before the superclass handles the object.
        fragmentCache.remove(position);

        super.b(container, position, object);
    }

    @Override
    public Object j(ViewGroup container, int position) {
        // The cast assumes super.j returns a Fragment.
        Fragment fragment = (Fragment) super.j(container, position);
        fragmentCache.put(position, fragment);

        return fragment;
    }
}
