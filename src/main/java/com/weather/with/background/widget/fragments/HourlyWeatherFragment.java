/*
 * Shows the hourly forecast for one place and one moment. The place is given as coordinates and
 * the moment as Unix seconds, both passed through the argument bundle. onCreate reads the
 * arguments and creates the network helper. onCreateView binds the views and calls loadWeather,
 * which uses the stored entity for "lat,lon" and the time if there is one, warns when offline, and
 * otherwise starts a request. The reply reaches onNetworkSuccess, which parses it, shows it and
 * stores it. displayWeather works out the timezone offset, refills the shared hourlyItems list and
 * binds a fresh adapter over it.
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

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.adapters.DetailsAdapter;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.WeatherNetwork;
import com.weather.with.background.widget.weather.WeatherGlobals;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {
    private Toolbar toolbar;

    /**
     * Reused for the life of the fragment: updateHourly clears and refills it, and each adapter
     * built in displayWeather wraps this same list.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private DetailsAdapter hourlyAdapter;
    private ListView listView;
    private String timeZoneID;
    private WeatherNetwork weatherNetwork;
    private String cityName;
    private double latitude;
    private double longitude;
    private long time;
    /**
     * In milliseconds. It stays 0 until displayWeather parses the entity's offset, so the first
     * header text in initViews uses no offset.
     */
    private int timezoneOffset = 0;
    private View progressBar;
    private View rootView;
    private TextView tvCity;
    private TextView tvTime;
    private LinearLayout bannerContainer;
    /**
     * When true, onNetworkSuccess saves the result under "CurrentAddress" instead of the "lat,lon"
     * key that loadWeather reads.
     */
    private boolean isCurrentAddress = false;
    private boolean needReload = true;

    /**
     * The time is in seconds, since it is multiplied by 1000 before formatting. The "address_name"
     * key must be present, because onCreate reads nothing without it.
     */
    public static HourlyWeatherFragment newInstance(String cityName, String timeZoneID, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + cityName);
        args.putString("address_name", cityName);
        args.putString("timeZone", timeZoneID);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);

        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without "address_name" every field keeps its default and cityName stays null, so
        // onCreateView skips initViews and loadWeather, which need these values and
        // weatherNetwork.
        if(args != null && args.containsKey("address_name")) {
            cityName = args.getString("address_name");
            timeZoneID = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");

            // The fragment is handed to the network helper. Replies to the hourly request are
            // handled in onNetworkSuccess and onNetworkError below.
            weatherNetwork = new WeatherNetwork(this);
            DebugLog.loge("address_name: " + cityName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (cityName != null) {
            view = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            rootView = view;
            // initViews must run first, because loadWeather touches progressBar and displayWeather
            // writes to tvTime and listView.
            initViews();
            loadWeather();
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        tvCity = rootView.findViewById(R.id.tv_address_name);
        tvTime = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerContainer = rootView.findViewById(R.id.ll_banner_bottom);

        setBanner();
        // The spinner stays up until a cache hit, the offline branch, onNetworkSuccess or
        // onNetworkError hides it.
        progressBar.setVisibility(View.VISIBLE);

        tvCity.setText(cityName);
        // Seconds become milliseconds here, e.g. 1,700,000,000 becomes 1,700,000,000,000. The
        // offset is still 0 on first display, so displayWeather rewrites this text.
        tvTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTime(time*1000, timezoneOffset, WeatherUtils.getDateFormat(getContext())));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadWeather() {
        // Doubles are joined as text, e.g. 21.0 and 105.8 give "21.0,105.8". onNetworkSuccess
        // builds the same key, so a saved result can be found here later.
        String key = latitude + "," + longitude;
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time, key);
        if (weatherEntity != null) {
            needReload = false;
            progressBar.setVisibility(View.GONE);
            displayWeather(weatherEntity);
        } else if(!UtilsLib.isNetworkConnect(getContext())) {
            // With no cache entry and no network, nothing is requested and the list stays empty.
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else {
            // The spinner stays visible until the reply or error callback runs.
            weatherNetwork.requestHourlyWeather(latitude, longitude, time);
        }
    }

    public void setBanner() {
        AdLoader.showBannerAd(bannerContainer, WeatherGlobals.bottomAdView);
    }

    /**
     * A null list leaves the previous rows in place, while an empty list clears them.
     */
    private void updateHourly(List<DataHour> hours) {
        if (hours != null) {
            hourlyItems.clear();
            hourlyItems.addAll(hours);
        }
    }

    public void displayWeather(WeatherEntity weatherEntity) {
        needReload = false;
        if (weatherEntity != null) {
            try {
                // The offset is hours as text and may be fractional: "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. A value that will not parse keeps the previous offset.
                float offsetHours = Float.parseFloat(weatherEntity.getOffset());
                timezoneOffset = (int) (offsetHours * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
            // The header is redrawn now that the real offset is known.
            tvTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTime(time*1000, timezoneOffset, WeatherUtils.getDateFormat(getContext())));
            updateHourly(weatherEntity.getHourly().getData());

            timeZoneID = weatherEntity.getTimezone();
            // A new adapter is built on every call, wrapping hourlyItems.
            hourlyAdapter = new DetailsAdapter(getActivity(), hourlyItems, null,
                    weatherEntity.getTimezone(),
                    timezoneOffset,
                    WeatherGlobals.hourFragmentTag,
                    isFahrenheit(), isTimeFormat12h());
            listView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // With no hourly rows, the list is hidden and the background switches through
            // mainActivity.
            if (hourlyItems.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setBackgroundRes(R.drawable.bg_search_location);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String requestTag) {
        // The spinner is hidden for every request type, not only the hourly one.
        super.onNetworkSuccess(requestType, response, requestTag);
        progressBar.setVisibility(View.GONE);
        needReload = false;
        if(requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Only the hourly request clears the helper's requesting flag.
            weatherNetwork.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                try {
                    // An entity without a "currently" block is neither shown nor saved.
                    if(weatherEntity.getCurrently() != null) {
                        displayWeather(weatherEntity);
                        String key = latitude + "," + longitude;
                        if(isCurrentAddress) {
                            key = "CurrentAddress";
                        }
                        // The request tag and the key are passed on to the cache, which is what a
                        // later loadWeather looks up by time and key.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), requestTag, key, weatherEntity);
                    }
                } catch (Exception exception) {
                    DebugLog.loge(exception);
                }
            }
        }
    }

    @Override
    public void onNetworkError(RequestType requestType, int statusCode, String error) {
        super.onNetworkError(requestType, statusCode, error);
        // On error the list keeps whatever it showed before.
        progressBar.setVisibility(View.GONE);
    }
}
