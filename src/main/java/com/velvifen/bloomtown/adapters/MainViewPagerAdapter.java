/*
 * Supplies the main screen's pager with its three page fragments, building a new instance for the
 * position the pager asks for. Positions are compared with MainFragment's PAGE_* constants, and
 * any position matching neither orders nor products yields the profile page.
 */
package com.velvifen.bloomtown.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvifen.bloomtown.fragments.MainFragment;
import com.velvifen.bloomtown.fragments.OrdersFragment;
import com.velvifen.bloomtown.fragments.ProductsFragment;
import com.velvifen.bloomtown.fragments.ProfileFragment;

/**
 * The three main pages, at MainFragment's PAGE_* positions.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps each created fragment in the FragmentManager, so getItem runs
        // only the first time a position is needed.
        switch (position) {
            case MainFragment.PAGE_ORDERS:
                return OrdersFragment.newInstance();
            case MainFragment.PAGE_PRODUCTS:
                return ProductsFragment.newInstance();
            default:
                return ProfileFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of pages the switch can return, counting default as profile.
        return 3;
    }
}
