/*
 * Pages one HomeWeatherFragment per saved address, with wrap-around. With more than one address
 * the pager adds two mirror pages: page 0 shows the last address and page n+1 the first, while
 * each page p in between shows address p-1. Fragments are created on first request and cached by
 * page position in a SparseArray. refreshFragment, updateFragment and releaseFragment act only on
 * pages that are already cached.
 */
package com.weather.with.background.widget.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.weather.with.background.widget.fragments.HomeWeatherFragment;
import com.weather.with.background.widget.models.location.Address;

import java.util.ArrayList;

/**
 * adapter create fragment and manager fragment
 * return number count fragment
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Never changed in this class, so getCount adds the two mirror pages whenever there are two or
     * more addresses.
     */
    private boolean circular = true;

    public WeatherPagerAdapter(FragmentManager supportFragmentManager, ArrayList<Address> data) {
        super(supportFragmentManager);
        addresses = data;
        if (addresses == null) addresses = new ArrayList<>();
        // Called only here, so the page slots match the list size at construction; e.g. 3
        // addresses give slots 0 to 4, and 1 address gives slot 0.
        resetFragmentCache();
    }

    SparseArray<Fragment> fragments = new SparseArray<>();

    private void resetFragmentCache() {
        fragments.clear();

        int size = addresses.size();

        if (size > 1) {
            size += 2;
        }

        for (int i = 0; i < size; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int index = toAddressIndex(position);
        if (fragments.get(position) == null) {
            // Page 1, the first address, gets false as the second argument. Every other page gets
            // true, including the mirror of the first address.
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(index),
                    position != 1));
        }

        return fragments.get(position);
    }

    /**
     * Maps a page to an address index; e.g. with 3 addresses, pages 0 to 4 map to 2, 0, 1, 2, 0.
     * With 1 address, page 0 maps to 0.
     */
    public int toAddressIndex(int position) {
        int size = addresses.size();

        int index = position;
        if (position == 0) {
            index = size - 1;
        } else if (position == size + 1) {
            index = 0;
        } else {
            index = position - 1;
        }
        return index;
    }

    @Override
    public int getCount() {
        int size = addresses.size();

        if (circular && size > 1) {
            size += 2;
        }

        return size;
    }

    public void refreshFragment(int position) {
        int itemsCount = addresses.size();
        int index;
        boolean refresh = true;
        // Mirror pages 0 and n + 1 are skipped here; only updateFragment also updates them. A
        // single address does not wrap, so its page 0 is the real page.
        if (position == 0) {
            index = itemsCount - 1;
            refresh = itemsCount == 1;
        } else if (position == itemsCount + 1) {
            index = 0;
            refresh = false;
        } else {
            index = position - 1;
        }
        if (fragments.get(position) != null && refresh) {
            HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            fragment.updateAddress(addresses.get(index), index == 0);
            // Only refreshFragment also updates the ad layout; updateFragment sets the address
            // alone.
            fragment.updateAdLayout();
        }
    }

    public void updateFragment(int position) {
        int itemsCount = addresses.size();
        int index;
        if (position == 0) {
            index = itemsCount - 1;
        } else if (position == itemsCount + 1) {
            index = 0;
        } else {
            index = position - 1;
        }
        if (fragments.get(position) != null) {
            HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            fragment.updateAddress(addresses.get(index), index == 0);
        }
    }

    public void releaseFragment(int position) {
        try {
            if (fragments.get(position) != null) {
                HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
                fragment.loadRadarMap();
            }
        } catch (Exception e) {
            // Any exception while loading the radar map is printed and swallowed.
            e.printStackTrace();
        }
    }

    public int getAddressCount() {
        // Counts addresses, not pages; e.g. 3 addresses give 3 here and 5 from getCount.
        return addresses == null ? 0 : addresses.size();
    }

}
