/*
 * Gives a ViewPager one page per entry of the fragment list, in list order. The list is kept by
 * reference, so changing it later changes the pages.
 */
package com.pelvalix.record.ing.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvalix.record.ing.base.BaseFragment;

import java.util.List;

/**
 * The main screen's pages: one fragment per tab, in tab order.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;

    public MainPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        // With this behaviour only the visible page is resumed, and the other pages stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
