/*
 * Keeps the home pager's wrap-around paging, in which page 0 and page addresses.size() + 1 are
 * mirror pages. onPageSelected posts updateFragment for the selected position. Once scrolling
 * settles, onPageScrollStateChanged jumps without animation from a mirror to the real page it
 * repeats, and that jump fires onPageSelected again for the real page. The addresses list is
 * shared with the caller, so its current size decides where the mirrors are.
 */
package com.weather.with.background.widget.weather.customview;

import android.support.v4.view.ViewPager;

import com.weather.with.background.widget.adapters.WeatherPagerAdapter;
import com.weather.with.background.widget.models.location.Address;

import java.util.ArrayList;

/**
 * The home pager's page listener. A selected page shows its place: its fragment is updated, which
 * loads the weather and sets the title. When a scroll settles on a mirror page (the first page
 * repeats the last place, the last page the first place), the pager jumps to the real page.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final WeatherPagerAdapter pagerAdapter;
    /**
     * The same list object the caller passed, not a copy, so adding or removing places moves the
     * mirror positions used below.
     */
    private final ArrayList<Address> addresses;

    public PageChangeListener(ViewPager viewPager, WeatherPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The update is posted, so a page whose fragment the pager creates in this layout pass gets
     * it too.
     */
    @Override
    public void onPageSelected(final int position) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.updateFragment(position);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Jumping mid-scroll would fight the drag, so only the settled state counts; with fewer
        // than two places no jump is ever made.
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses.size() < 2) return;
        int position = viewPager.getCurrentItem();
        // With 3 places the pages run 0 to 4: settling on 0 jumps to 3, and settling on 4 jumps to
        // 1.
        if (position == 0) {
            viewPager.setCurrentItem(addresses.size(), false);
        } else if (position == addresses.size() + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
