/*
 * Feeds a ViewPager with one CardPhotoFragment per image Uri and keeps track of which fragments
 * are currently instantiated, so callers can reach a live page by position. instantiateItem and
 * destroyItem keep the sparse map in step with the pager. Because getItemPosition returns
 * POSITION_NONE, the pager rebuilds every page when notifyDataSetChanged follows setCardImages.
 */
package com.velvifen.bloomtown.adapters;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velvifen.bloomtown.fragments.CardPhotoFragment;

import java.util.ArrayList;

public class CardPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Uri> mCardImages;
    /**
     * Holds only attached pages: entries are added in instantiateItem and removed in destroyItem.
     */
    private SparseArray<CardPhotoFragment> registeredFragments = new SparseArray<>();

    public  CardPagerAdapter(FragmentManager fm, ArrayList<Uri> cardImages) {
        super(fm);
        this.mCardImages = cardImages;
    }

    @Override
    public Fragment getItem(int position) {
        // The state adapter calls this only when it has no fragment for the position, so the
        // fragment is built from the Uri at that index.
        return CardPhotoFragment.create(mCardImages.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CardPhotoFragment fragment = (CardPhotoFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position that is not currently instantiated.
     */
    public CardPhotoFragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }



    @Override
    public int getCount() {
        return mCardImages.size();
    }

    /**
     * Swaps only the list reference; the pager sees the new count and pages after
     * notifyDataSetChanged.
     */
    public void setCardImages(ArrayList<Uri> cardImages) {
        mCardImages = cardImages;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
