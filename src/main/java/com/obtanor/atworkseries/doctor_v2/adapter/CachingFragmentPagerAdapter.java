package com.obtanor.atworkseries.doctor_v2.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Fragment pager adapter that keeps the instantiated fragments in a SparseArray keyed by position.
 */
public abstract class CachingFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds a fragment per position from the moment instantiateItem creates it until destroyItem is called for that
     * position.
     */
    private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();


    public CachingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drops the cached entry before the superclass handles the object.
        fragmentCache.remove(position);

        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast assumes super.instantiateItem returns a Fragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);

        return fragment;
    }
}
