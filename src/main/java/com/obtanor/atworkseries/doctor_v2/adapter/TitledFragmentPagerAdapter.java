package com.obtanor.atworkseries.doctor_v2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps fragments and titles in two parallel lists, where index n of each belongs to the same
 * page.
 */
public class TitledFragmentPagerAdapter extends CachingFragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();

    public TitledFragmentPagerAdapter(i fm) {
        super(fm);
    }

    @Override
    public int e() {
        return fragments.size();
    }

    @Override
    public CharSequence g(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment v(int position) {
        return fragments.get(position);
    }

    /**
     * Adds to both lists together so they stay the same length. e() counts fragments, while g()
     * and v() index the lists by position.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
