/*
 * Keeps an ordered list of ready-made fragments. add appends to the list, and getItem, getCount
 * and getPageTitle read it by position.
 */
package org.soldaria.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Serves the tutorial pages in the order they were added. Each page's title is its toString().
 */
public class TutorialPageAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> pages = new ArrayList<Fragment>();

    public TutorialPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * New pages go after any earlier ones; this class never removes a page.
     */
    public void add(ArrayList<Fragment> fragments) {
        pages.addAll(fragments);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).toString();
    }
}
