/*
 * Shows a list of daily forecast entries taken from the fragment arguments, under a toolbar with
 * the address name and a bottom banner. onCreateView inflates the layout, bumps the shared
 * WeatherGlobals.currentPage counter and calls setupViews. setupViews reads the arguments, copies
 * the days into items and binds a DetailsAdapter. onSettingsChanged and onTick each build a fresh
 * adapter over the same items, so the current unit and time-format flags are read again. Arguments
 * must be set before the view is created, and the host context must be an AppCompatActivity.
 */
package com.weather.with.background.widget.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.adapters.DetailsAdapter;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.weather.WeatherGlobals;

import java.util.ArrayList;

public class DayForecastFragment extends BaseFragment {
    private View rootView;
    private Toolbar toolbar;
    private TextView addressView;
    private ListView listView;
    private LinearLayout bannerLayout;

    /**
     * Row list handed to the adapter; refreshItems refills this same instance from days rather
     * than replacing it.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * Offset and timezone come from the arguments and are passed unchanged to every adapter built
     * here.
     */
    private int offset = 0;
    private String timezone;
    private String addressName;
    private DetailsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Incremented on every view creation; nothing in this class decrements it.
        WeatherGlobals.currentPage++;
        setupViews();
        return rootView;
    }

    /**
     * Requires days to be non-null, since addAll throws on a null collection.
     */
    private void refreshItems() {
        items.clear();
        items.addAll(days);
    }

    private void setupViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needs bannerLayout, so it must run after the findViewById lookups above.
        applyTitle();

        Bundle extras = getArguments();
        // getArguments must be non-null; a missing KEY_OFFSET gives 0, and the two string keys may
        // give null.
        days = (ArrayList<DataDay>) extras.getSerializable("KEY_DAY");
        offset = extras.getInt("KEY_OFFSET");
        timezone = extras.getString("KEY_TIMEZONE");
        addressName = extras.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);

        // Items are filled before the adapter is built so the first layout already has the rows.
        refreshItems();
        // The day rows go in the third slot with null in the second; the Fahrenheit and 12-hour
        // flags are captured here, which is why later callbacks rebuild the adapter.
        adapter = new DetailsAdapter(getActivity(), null, items, timezone, offset, WeatherGlobals.dayFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);

        // With no days, the list is hidden and the activity background switches to the
        // search-location image; otherwise the list is shown.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void applyTitle() {
        AdLoader.showBannerAd(bannerLayout, WeatherGlobals.bottomAdView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        // A new adapter is the only way changed settings reach the rows, because the flags are
        // fixed at construction.
        adapter = new DetailsAdapter(getActivity(), null, items, timezone, offset, WeatherGlobals.dayFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTick() {
        super.onTick();
        // Same rebuild on every tick, so the adapter is recreated with the current flags each
        // time.
        adapter = new DetailsAdapter(getActivity(), null, items, timezone, offset, WeatherGlobals.dayFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
