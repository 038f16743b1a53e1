/*
 * Shows a list of hourly forecast entries taken from the fragment arguments, under a toolbar with
 * the address name, a fixed title and a bottom banner. onCreateView inflates the layout, bumps the
 * shared WeatherGlobals.currentPage counter and calls setupViews. setupViews reads the arguments,
 * copies the hours into items and binds a DetailsAdapter. onSettingsChanged, onTick and
 * onTimeFormatChanged each build a fresh adapter over the same items, so the current unit and
 * clock flags are read again. Arguments must be set before the view is created, and the host
 * context must be an AppCompatActivity.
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
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.weather.WeatherGlobals;

import java.util.ArrayList;

public class HourlyForecastFragment extends BaseFragment {
    private View rootView;
    private Toolbar toolbar;
    private TextView addressView;
    private TextView hourlyTimeView;
    private ListView listView;
    private LinearLayout bannerLayout;

    /**
     * Row list handed to the adapter; refreshItems refills this same instance from hours.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataHour> hours = new ArrayList<>();
    private int offset = 0;
    private String timezone;
    private String addressName;
    private DetailsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Incremented on every view creation; nothing in this class decrements it.
        WeatherGlobals.currentPage++;
        setupViews();
        return rootView;
    }

    private void refreshItems() {
        // If KEY_HOURLY was absent, hours is null and items stays empty, so the empty branch in
        // setupViews hides the list.
        if (hours != null) {
            items.clear();
            items.addAll(hours);
        }
    }

    private void setupViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needs bannerLayout, so it must run after the findViewById lookups above.
        applyTitle();

        // getArguments must be non-null; a missing KEY_OFFSET gives 0, and the string keys may
        // give null.
        Bundle extras = getArguments();
        hours = (ArrayList<DataHour>) extras.getSerializable("KEY_HOURLY");
        // Runs right after hours is read, so items is filled before the adapter is built below.
        refreshItems();
        timezone = extras.getString("KEY_TIMEZONE");
        offset = extras.getInt("KEY_OFFSET");
        addressName = extras.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        // The header always shows the same string resource, whatever the arguments hold.
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather));

        // The hour rows go in the second slot with null in the third, paired with hourFragmentTag;
        // the unit and clock flags are captured at construction.
        adapter = new DetailsAdapter(getActivity(), items, null, timezone, offset, WeatherGlobals.hourFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
        // With no hours, the list is hidden and the activity background switches to the
        // search-location image; otherwise the list is shown.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void applyTitle() {
        AdLoader.showBannerAd(bannerLayout, WeatherGlobals.bottomAdView);
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        // A new adapter is the only way changed settings reach the rows, because the flags are
        // fixed at construction.
        adapter = new DetailsAdapter(getActivity(), items, null, timezone, offset, WeatherGlobals.hourFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTick() {
        super.onTick();
        // Rebuilt on every tick, so the adapter is recreated with the current flags each time.
        adapter = new DetailsAdapter(getActivity(), items, null, timezone, offset, WeatherGlobals.hourFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // A changed clock format reaches the rows only through this rebuild, which reads
        // isTimeFormat12h again.
        adapter = new DetailsAdapter(getActivity(), items, null, timezone, offset, WeatherGlobals.hourFragmentTag,
                isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
