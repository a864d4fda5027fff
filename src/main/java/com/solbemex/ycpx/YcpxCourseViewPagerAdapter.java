/*
 * Keeps parallel lists of tab fragments and titles for a ViewPager. addFragment appends to both at
 * once, so index i in each always belongs to the same tab. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * lets only the page on screen reach the resumed state.
 */
package com.solbemex.ycpx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the course player: fragments with their titles, added in order.
 */
public class YcpxCourseViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public YcpxCourseViewPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** notifyNow: the pager already shows this adapter and must learn of the new tab. */
    public void addFragment(Fragment fragment, String title, boolean notifyNow) {
        fragments.add(fragment);
        titles.add(title);
        if (notifyNow)
            notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions come from the pager, which asks only below getCount, so there is no bounds
        // check.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are added together with their fragments, so this index is valid whenever
        // getItem's is.
        return titles.get(position);
    }
}
