/*
 * Supplies a ViewPager with three fixed pages, creating a new fragment for each position on
 * request and taking each tab title from the array given at construction.
 */
package com.priroza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.priroza.fragment.FMDepositsFragment;
import com.priroza.fragment.FMOverviewFragment;
import com.priroza.fragment.FMTransactionFragment;

public class PaymentPagerAdapter extends FragmentStatePagerAdapter {

    // Declare the number of ViewPager pages
    private int NumbOfTabs = 3;
    private CharSequence Titles[];

    public PaymentPagerAdapter(FragmentManager fm, CharSequence mTitles[]) {
        super(fm);
        this.Titles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 gives the overview page and 1 the transactions page; any other position,
        // which with a count of three can only be 2, gives the deposits page.
        if (position == 0) {
            return new FMOverviewFragment();
        } else if (position == 1) {
            return new FMTransactionFragment();
        } else {
            return new FMDepositsFragment();
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array is indexed directly by position, so it must hold at least as many
        // entries as getCount returns.
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
