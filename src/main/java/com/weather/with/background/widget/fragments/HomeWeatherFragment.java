/*
 * Shows the weather for one saved address inside the main activity: current conditions, an hourly
 * list with a line chart, a daily list with a bar chart, and a radar web page. updateAddress
 * decides between an ad page and the weather page, draws cached weather for the coordinates from
 * ApplicationModules and calls loadWeatherData when there is no cache or it is more than 30
 * minutes old. A network result arrives in onNetworkSuccess, which parses it, stamps and caches
 * it, and hands it to updateUi. updateUi fills the views, rebuilds both lists and charts, and
 * starts loadRadarMap, whose 30-second timeout and radarLoaded/radarLoading flags are shared with
 * onStop. Unit and format callbacks inherited from BaseFragment redraw only the views they affect
 * from the stored currently, today and weatherEntity, which hold temperatures in Fahrenheit and
 * convert them only for display.
 */
package com.weather.with.background.widget.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.adapters.BarChartAdapter;
import com.weather.with.background.widget.adapters.DailyAdapter;
import com.weather.with.background.widget.adapters.HourlyAdapter2;
import com.weather.with.background.widget.custom.DegreeValueFormatter;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.BarChartItem;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.Currently;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.WeatherNetwork;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.utils.AppLinks;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.radar.RadarSelector;
import com.weather.with.background.widget.radar.WindyRadar;
import com.weather.with.background.widget.weather.WeatherGlobals;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;
import com.weather.with.background.widget.weather.callbacks.OnItemPositionListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One page of the main activity's pager. It listens for pull-to-refresh, for clicks on its own
 * views, and for the callbacks the hourly and daily adapters raise when a row is checked, toggled
 * or touched.
 */
public class HomeWeatherFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnItemCheckListener, OnViewToggleListener, OnItemPositionListener {

    /**
     * The address is read back from the "Address" argument in onCreateView. The page loads no
     * weather until updateAddress is called.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean isLoading) {
        HomeWeatherFragment homeFragment = new HomeWeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", isLoading);
        bundle.putSerializable("Address", address);
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    /**
     * address is replaced from the arguments in onCreateView and again by each updateAddress call.
     */
    private Address address = new Address();
    /**
     * currently and today are replaced by updateUi with the current conditions and the first daily
     * entry. The unit callbacks read them to redraw single views.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Stays null until updateUi has run, so onTimeFormatChanged uses it as the sign that
     * weatherEntity and the daily data exist.
     */
    private String timezone;

    //Weather Entity
    private WeatherEntity weatherEntity;

    private View rootView;

    private ScrollView weatherScrollView, adsScrollView;
    private SwipeRefreshLayout swipeRefresh;

    private TextView dateText;
    private TextView hourText;//current time
    private TextView hourTypeText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    private TextView windSpeedText; // speed of wind currently
    private TextView windSpeedUnitText;
    private TextView windText; // direction of wind currently
    private TextView summaryText;
    private TextView humidityText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;

    private ImageView weatherIcon;
    private ImageView precipTypeIcon;

    private TextView moonPhaseText;
    private ImageView moonPhaseImage;
    private TextView chanceOfRainText;
    private ImageView shareButton;
    private ImageView rateButton;

    private RecyclerView hourlyRecycler;
    private RecyclerView dailyRecycler;
    private RecyclerView dailyChartRecycler;

    //Web radar
    private WebView radarWebView;
    private ImageView radarFakeImage;
    private ProgressBar radarProgressBar;
    private ImageView radarAddressButton;
    private TextView radarOverlayText;

    //Chart
    private LineChart hourlyChart;

    //Adapter
    private HourlyAdapter2 hourlyAdapter;
    private DailyAdapter dailyAdapter;

    //Network
    private WeatherNetwork weatherNetwork;

    // Ads
    private RelativeLayout adsLayout;
    private LinearLayout homeWeatherLayout;
    private LinearLayout nativeHomeLayout, adsTwoLayout, clickLocationLayout;
    private LinearLayout nativeAdViewLayout, adViewBottomLayout, nativeAdViewBottomLayout;
    private LinearLayout detailCurrentlyLayout, detailWeatherLayout;
    private TextView detailCurrentlyText, weatherDetailText;
    private WeatherDialogs weatherDialogs;
    /**
     * Set by updateAddress. While true, updateUi also stores every entity it is given under a
     * fixed preference key.
     */
    private boolean saveToDatabase;
    /**
     * radarLoading is true from the start of a radar page until it finishes, times out or the page
     * stops. radarLoaded is true after a page reported full progress. onNetworkSuccess starts a
     * new radar load only when both are false.
     */
    private boolean radarLoaded, radarLoading;
    /**
     * Created lazily by cancelRadarTimeout, so it is bound to the thread that first schedules or
     * cancels the timeout.
     */
    private Handler radarHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews needs rootView, so it must run right after inflation and before any method
        // that touches the views.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        bindViews();
        // The add-location button is hidden once four or more addresses are saved (size greater
        // than 3) and shown otherwise, including when the list is null.
        if ((Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3)) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }
        // Only the address is taken from the arguments here. The weather for it is drawn when
        // updateAddress is called.
        address = (Address) getArguments().getSerializable("Address");
        // The network helper is given this fragment; onNetworkSuccess and onNetworkError below
        // handle its weather request results.
        weatherNetwork = new WeatherNetwork(this);
        return rootView;
    }

    /**
     * Main entry point when the page is asked to show an address. It updates the title and the add
     * button, then either shows the ad page or shows cached and, if needed, fresh weather. save is
     * kept in saveToDatabase for updateUi.
     */
    public void updateAddress(Address address, boolean save) {
        this.address = address;
        this.saveToDatabase = save;
        // Whether this page is an ad slot is read before anything else. An ad page never loads
        // weather.
        boolean isAdView = this.address.isAdView();
        assert (mainActivity != null);
        if ((Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3)) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no formatted address gets the localized "current location"
        // label, which then becomes the activity title.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad page: the weather layout is hidden, and each ad container is shown or removed from
        // the layout according to the global ad flags.
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            setLayoutVisible(adsTwoLayout, WeatherGlobals.adsInitialized);
            setLayoutVisible(nativeHomeLayout, WeatherGlobals.adsEnabled);
            adsScrollView.fullScroll(View.FOCUS_UP);

        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScrollView.fullScroll(View.FOCUS_UP);
            // The weather page is shown even when the address has no geometry, but nothing is then
            // loaded or drawn.
            if (address == null || address.getGeometry() == null)
                return;
            WeatherEntity entityDB = null;
            // Coordinates are turned into strings for the cache lookup. onNetworkSuccess saves
            // with the same string form, so both use the same key.
            String lat = String.valueOf(address.getGeometry().getLocation().getLat());
            String lng = String.valueOf(address.getGeometry().getLocation().getLng());
            entityDB = ApplicationModules.getInstance().getWeatherData(getContext(), lat, lng);
            if (entityDB != null) {
                // The background is set from the cached icon at once, before any refresh.
                mainActivity.setBackgroundId(WeatherUtils.getBackgroundResource(entityDB.getCurrently().getIcon()));
                // 1000 * 60 * 30 is 1,800,000 ms, 30 minutes. A cache that old starts a request,
                // and the old data is still drawn by the next line while the request runs. Because
                // loadWeatherData's own limit is 15 minutes, a cache that passes this check always
                // fails that one, so the request goes out when the network is up.
                if (System.currentTimeMillis() - entityDB.getUpdatedTime() > 1000 * 60 * 30) {
                    loadWeatherData();
                }
                updateUi(entityDB);
            } else {
                loadWeatherData();
            }
        }
    }

    /**
     * Puts the shared ad views from WeatherGlobals into this page's containers. On an ad page it
     * fills the native and top containers and scrolls to the top; on a weather page only the
     * bottom container gets the top banner.
     */
    public void updateAdLayout() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdLoader.showNativeAd(nativeHomeLayout, WeatherGlobals.nativeAdView);
            AdLoader.showBannerAd(adsTwoLayout, WeatherGlobals.topAdView);

            adsScrollView.fullScroll(View.FOCUS_UP);

        } else {
            AdLoader.showBannerAd(adViewBottomLayout, WeatherGlobals.topAdView);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden container takes no space in the layout.
     */
    private void setLayoutVisible(LinearLayout linearLayout, boolean isVisible) {
        if (isVisible) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three paths: draw a cache hit younger than 15 minutes, request fresh data when
     * online, or show the default background and a toast when offline. A missing address, geometry
     * or location ends it before any of these.
     */
    private void loadWeatherData() {
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            // This lookup takes the coordinates as doubles, while updateAddress and
            // onNetworkSuccess use strings.
            WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(getContext(), latitude, longitude);
            // Cached data younger than 15 minutes is used without a new request
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // A cache hit is only drawn when nothing is shown yet, so a pull-to-refresh within
                // 15 minutes of the last update just ends the spinner without redrawing.
                if (this.weatherEntity == null) {
                    updateUi(weatherEntity);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setWeatherLoaded(true);
            } else if (WeatherUtils.isNetworkConnected(getContext())) {
                // The loading dialog opened here is dismissed in onNetworkSuccess or
                // onNetworkError.
                WeatherUtils.showLoading(getContext(), getContext().getString(R.string.alert_loading_data));
                weatherNetwork.requestWeather(latitude, longitude, 0L);
            } else {
                // Offline path: default background, spinner stopped and a toast, with the views
                // left as they are.
                mainActivity.setBackgroundId(R.drawable.bg1);
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Called by the swipe gesture. The spinner is turned on here and turned off by loadWeatherData
     * on the cache and offline paths, or by onNetworkSuccess and onNetworkError once a request
     * returns.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadWeatherData();
        mainActivity.setWeatherLoaded(true);
    }

    /**
     * Looks up every view from rootView and wires the listeners. It must run after inflation and
     * before updateAddress or updateUi, which assume these fields are set.
     */
    public void bindViews() {
        clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        // Tapping this layout asks the activity to open the location settings.
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openLocationSettings();
            }
        });
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);

        homeWeatherLayout.setVisibility(View.VISIBLE);

        radarWebView = (WebView) rootView.findViewById(R.id.web_radar_address);
        radarFakeImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);

        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);

        detailCurrentlyLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        // The summary's detail link starts hidden and the weather detail link visible. updateUi
        // and updateDetailVisibility later show either one only when its text is cut off.
        detailCurrentlyLayout.setVisibility(View.GONE);
        detailWeatherLayout.setVisibility(View.VISIBLE);

        detailCurrentlyText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScrollView = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScrollView = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        windSpeedUnitText = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);

        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        apparentTemperatureText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImage = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        dailyRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView moreHourView = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDayView = (TextView) rootView.findViewById(R.id.llMoreDay);

        // All ad containers on the weather page start hidden.
        nativeAdViewLayout.setVisibility(View.GONE);
        nativeAdViewBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);

        radarWebView.setBackgroundColor(Color.TRANSPARENT);

        // These clicks all go to onClick below, which tells them apart by view id.
        moreHourView.setOnClickListener(this);
        moreDayView.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        detailCurrentlyText.setOnClickListener(this);
        weatherDetailText.setOnClickListener(this);
        weatherScrollView.fullScroll(View.FOCUS_UP);
        adsScrollView.fullScroll(View.FOCUS_UP);

        // Pull-to-refresh is only enabled while the weather page is scrolled to the very top, so a
        // downward drag further down scrolls the page instead of starting a refresh.
        weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = weatherScrollView.getScrollY();
                if (scrollY == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Share and rate buttons hand off to AppLinks with the host activity or context.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.rateApp(getContext());
            }
        });
    }

    /**
     * Gives the hourly chart wider side margins in 12-hour mode (16 dp) than in 24-hour mode (7
     * dp), matching the wider hourly items set in setupHourlyList (70 dp against 50 dp). The cast
     * assumes the chart's parent is a LinearLayout.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Handles a finished request. The loading dialog and spinner are always stopped, and only a
     * WEATHER_REQUEST result is parsed, drawn, cached and pushed to the widgets.
     */
    @Override
    public void onNetworkSuccess(RequestType requestType, String result, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherNetwork.setRequesting(false);
            // A result that does not parse leaves the views unchanged, but the page is still
            // marked as loaded below.
            WeatherEntity entity = WeatherUtils.parseWeather(result);
            if (entity != null) {
                // The update time set here is what the 15- and 30-minute age checks in
                // loadWeatherData and updateAddress compare against.
                entity.setAddressFormatted(address.getFormatted_address());
                entity.setUpdatedTime(System.currentTimeMillis());
                updateUi(entity);
                if (address != null) {
                    // The cache is written under the same string coordinates that updateAddress
                    // reads from.
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    ApplicationModules.getInstance().saveWeatherData(getContext(), lat, lng, entity);
                }

                // Home screen widgets are refreshed after the new data is stored.
                WeatherUtils.updateWidgets(getContext());
            }

            swipeRefresh.setRefreshing(false);
            mainActivity.setWeatherLoaded(true);

            // updateUi has already called loadRadarMap, which sets radarLoading when it starts a
            // page, so this call only runs when that attempt did not start one or there was no new
            // entity.
            if(!radarLoaded && !radarLoading){
                loadRadarMap();
            }
        }
        super.onNetworkSuccess(requestType, result, tag);
    }

    /**
     * Draws a full WeatherEntity into every view. The order matters: weatherEntity, timeOffset,
     * currently, the hourly and daily lists and today are all set before the list and chart
     * builders and the unit formatting read them. A null entity draws nothing.
     */
    private void updateUi(WeatherEntity weatherEntity) {
        // The entity is stored under the preference key before the null check, so a null argument
        // reaches it too.
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity != null) {
            DebugLog.loge("updateUI");

            // Stored first, since the chart observable, the radar and the detail dialogs read this
            // field and not the argument.
            this.weatherEntity = weatherEntity;

            try {
                // The offset is a number of hours held as a string, turned into milliseconds. For
                // example "5.5" gives 5.5 * 3,600,000 = 19,800,000 ms and "-8" gives -28,800,000
                // ms. A string that does not parse keeps the previous offset, which starts at 0.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                //Ignore
            }

            weatherScrollView.fullScroll(View.FOCUS_UP);
            adsScrollView.fullScroll(View.FOCUS_UP);
            int sourceImg;
            currently = weatherEntity.getCurrently();
            this.timezone = weatherEntity.getTimezone();

            sourceImg = WeatherUtils.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" (matched case-sensitively) replaces the icon chosen for
            // the weather code with the humidity drawable.
            if (currently.getSummary().contains("Humid")) {
                sourceImg = R.drawable.humidity;
            }

            // Times are Unix seconds, so each is multiplied by 1000L to get milliseconds. The date
            // line is the short weekday with a dot, followed by the date in the user's chosen
            // format.
            dateText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "EEE.") + DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, WeatherUtils.getDateFormat(getContext())));
            // This shows the observation time, but onMinuteTick a few lines down overwrites it
            // with the current time at the location.
            hourText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm"));
            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
            hourlyData = weatherEntity.getHourly().getData();
            dailyData = weatherEntity.getDaily().getData();
            // The daily list must hold at least one day. Index 0 supplies today's min and max,
            // sunrise, sunset and moon phase.
            today = dailyData.get(0);
            if (isTimeFormat12h()) {
                // The dot removal turns a locale marker such as "a.m." into "am", for example
                // "06:12 a.m." into "06:12 am".
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            } else {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            }

            onMinuteTick();

            // Stored temperatures are Fahrenheit, so in Fahrenheit mode they are only rounded.
            if (isFahrenheit()) {
                temperatureText.setText(String.valueOf(Math.round(currently.getTemperature())));
                minTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                maxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                temperatureUnitText.setText("F");
            } else {
                // In Celsius, a rounded value from 1 to 9 gets a leading zero, for example 5 shows
                // as "05". 0, negative values and values of 10 or more are shown as they are, for
                // example -3 stays "-3".
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                    temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                else
                    temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                temperatureUnitText.setText("C");
            }
            weatherIcon.setImageResource(sourceImg);
            // Cloud cover and humidity are fractions from 0 to 1 shown as whole percents, for
            // example 0.437 shows as "44%".
            cloudCoverText.setText(Math.round((currently.getCloudCover() * 100.0)) + "%");
            humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
            // The moon phase is stored as a string and parsed to a double for both the name and
            // the icon.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));
            moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            StringBuilder sbRainChance = new StringBuilder();
            // Builds "(type) NN%". A null probability counts as "0" and one that does not parse
            // gives 0. The percent is truncated, for example "0.25" gives 25 and "0.999" gives 99.
            sbRainChance.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType())).append(")");

            try {
                float probability = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
                int percent = (int) (probability * 100);
                sbRainChance.append(" ").append(percent);
            } catch (NumberFormatException e) {
                sbRainChance.append(" ").append("0");
            }

            sbRainChance.append("%");
            chanceOfRainText.setText(sbRainChance.toString().trim());

            // At least one integer digit and up to six decimals without trailing zeros, so 0.0
            // shows as "0" and 0.1234567 as "0.123457".
            DecimalFormat dfp = new DecimalFormat("#0.######");

            if (isFahrenheit()) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // The stored wind speed is in mph. The preference defaults to km/h; "Ms" converts to
            // m/s, and any other value shows mph as stored.
            if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " ");
                windSpeedUnitText.setText(R.string.distance_km);
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))) + " ");
                windSpeedUnitText.setText(R.string.distance_ms);
            } else {
                windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())) + " ");
                windSpeedUnitText.setText(R.string.distance_mi);
            }

            // Precipitation intensity is stored in inches. mm is the default; any other setting
            // shows inches as stored.
            if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(dfp.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
            } else {
                precipitationText.setText(dfp.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
            }

            // Pressure is stored in mbar. mmHg is converted, while hPa and the mbar default show
            // the same rounded number with different labels, since 1 hPa equals 1 mbar.
            if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
            }

            // Rebuilding the lists also rebuilds both charts: setupHourlyList starts the hourly
            // line chart and setupDailyList recomputes the daily bar chart.
            setupHourlyList();
            setupDailyList();
            windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
            // The precipitation row reuses the main weather icon, including the humidity override.
            precipTypeIcon.setImageResource(sourceImg);
            mainActivity.setBackgroundId(WeatherUtils.getBackgroundResource(currently.getIcon()));

            weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = weatherScrollView.getScrollY();
                    if (scrollY == 0) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                }
            });

            // Every redraw starts a radar load for the entity's coordinates.
            loadRadarMap();

            // Whether text is ellipsized is only known after layout, so the check is posted to run
            // after the new summary has been laid out. The detail link appears only when the
            // summary is cut off.
            summaryText.post(new Runnable() {
                @Override
                public void run() {
                    if (WeatherUtils.isTextEllipsized(summaryText))
                        detailCurrentlyLayout.setVisibility(View.VISIBLE);
                    else
                        detailCurrentlyLayout.setVisibility(View.GONE);
                }
            });

            updateDetailVisibility();

        }
    }

    /**
     * Hides the weather detail link, then checks after the pending layout pass. If any of the ten
     * detail values is cut off, the link is shown so the full values can be opened in a dialog.
     */
    private void updateDetailVisibility() {
        detailWeatherLayout.setVisibility(View.GONE);
        // A no-argument Handler posts to the calling thread's looper; updateUi runs on the main
        // thread, so the check runs there after the views update.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (WeatherUtils.isTextEllipsized(humidityText) || WeatherUtils.isTextEllipsized(chanceOfRainText)
                        || WeatherUtils.isTextEllipsized(moonPhaseText) || WeatherUtils.isTextEllipsized(precipitationText)
                        || WeatherUtils.isTextEllipsized(apparentTemperatureText) || WeatherUtils.isTextEllipsized(sunriseText)
                        || WeatherUtils.isTextEllipsized(dewPointText) || WeatherUtils.isTextEllipsized(cloudCoverText)
                        || WeatherUtils.isTextEllipsized(pressureText) || WeatherUtils.isTextEllipsized(sunsetText))
                    detailWeatherLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Set to true in onStop.
     */
    private boolean stopped = false;
    /**
     * Milliseconds added to UTC when formatting times for the location. It stays 0 until an
     * entity's offset parses.
     */
    private int timeOffset = 0;

    /**
     * Loads the radar page for the shown coordinates. Without a network connection or an entity,
     * the placeholder image stays and nothing loads. Otherwise radarLoading is set and the
     * 30-second timeout is armed before the page starts, and the WebView clients clear both when
     * the page completes.
     */
    public void loadRadarMap() {
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null) {
            radarFakeImage.setVisibility(View.VISIBLE);
            radarProgressBar.setVisibility(View.GONE);
            return;
        }
        try {
            // Coordinates come from the entity as strings. A value that does not parse ends in the
            // catch below, before radarLoading is set.
            double latitude = Double.parseDouble(weatherEntity.getLatitude());
            double longitude = Double.parseDouble(weatherEntity.getLongitude());

            radarLoading = true;
            startRadarTimeout();
            // The radar type saved in preferences and the coordinates go into the page built by
            // WindyRadar.
            String html = WindyRadar.buildWindHtml(PreferenceHelper.getRadarType(getContext()), latitude, longitude, "");

            // The WebView is resumed in case it was paused, and JavaScript is turned on before
            // anything is loaded into it.
            radarWebView.onResume();
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // The placeholder image stays visible until onPageFinished reports full progress.
            radarFakeImage.setVisibility(View.VISIBLE);
            // With useWindyMap, the string is loaded as an HTML document with an empty base URL.
            // Otherwise the same string is passed to loadUrl and treated as an address, with zoom
            // controls enabled.
            if (RadarSelector.useWindyMap) {
                radarWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
                radarWebView.getSettings().setAppCacheEnabled(true);
            } else {
                radarWebView.loadUrl(html);
                radarWebView.getSettings().setBuiltInZoomControls(true);
                radarWebView.getSettings().setSupportZoom(true);
                radarWebView.getSettings().setAllowContentAccess(true);
            }


            // The latest progress is kept so onPageFinished can tell a fully loaded page (100)
            // from one that finished early.
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    radarProgress = newProgress;
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only a load that reached 100% counts: the timeout is cancelled, the flags
                    // move to loaded, and the placeholder and spinner are hidden.
                    if (radarProgress >= 100) {
                        cancelRadarTimeout();
                        radarLoaded = true;
                        radarLoading = false;

                        if (radarFakeImage != null)
                            radarFakeImage.setVisibility(View.GONE);

                        if (radarProgressBar != null)
                            radarProgressBar.setVisibility(View.GONE);
                    }
                    // If the connection dropped by the time the page finished, the placeholder is
                    // shown again over whatever was loaded.
                    if (!UtilsLib.isNetworkConnect(getContext()))
                        if (radarFakeImage != null)
                            radarFakeImage.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Last progress reported by the chrome client, from 0 to 100.
     */
    private int radarProgress = 0;
    // Gives up on a radar page that has not finished loading in time; the WebView is kept for the
    // next load
    private Runnable radarTimeout = new Runnable() {
        @Override
        public void run() {
            // The placeholder is shown and the spinner hidden in every case. A load still running
            // is stopped and its cache cleared, and radarLoading is reset so a later weather
            // success can try again.
            radarFakeImage.setVisibility(View.VISIBLE);
            radarProgressBar.setVisibility(View.GONE);
            if (!radarLoaded && radarLoading) {
                if (radarWebView != null) {
                    radarLoading = false;
                    radarWebView.stopLoading();
                    radarWebView.clearCache(true);
                }
            }
        }
    };

    /**
     * Also creates the handler on first use. startRadarTimeout relies on this, since it posts
     * right after calling this method.
     */
    private void cancelRadarTimeout() {
        if (radarHandler == null)
            radarHandler = new Handler();
        radarHandler.removeCallbacks(radarTimeout);
    }

    private void startRadarTimeout() {
        cancelRadarTimeout();
        // 30000 ms is 30 seconds. Any earlier pending timeout was removed just before, so only one
        // is ever queued.
        radarHandler.postDelayed(radarTimeout, 30000L);
    }

    /**
     * Builds one bar item per day in the display unit. Each item gets the day's range |max - min|
     * and, afterwards, the largest range over all days as progressMax, so every bar is drawn to
     * the same scale. For example, ranges of 10 and 3 both get progressMax 10, so the second bar
     * is drawn at 3 of 10.
     */
    public void updateDailyChart() {
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> itemList = new ArrayList<>();
        double maxHigh, maxLow;
        int diff;
        int maxDiff = 0;
        for (DataDay dataDay : weatherEntity.getDaily().getData()) {
            maxHigh = dataDay.getTemperatureMax();
            maxLow = dataDay.getTemperatureMin();
            if (!isFahrenheit()) {
                maxHigh = WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax());
                maxLow = WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin());
            }
            // The range is truncated to an int, for example 29.6 - 20.1 = 9.5 gives 9. The low and
            // high passed below are also truncated toward zero, so -2.7 becomes -2.
            diff = (int) Math.abs(maxHigh - maxLow);
            if (maxDiff < diff) {
                maxDiff = diff;
            }
            itemList.add(new BarChartItem(diff, (int) maxLow, (int) maxHigh));
        }

        // This second pass is needed because the largest range is only known after every day has
        // been seen.
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).progressMax = maxDiff;
        }


        setDailyChartData(itemList);

    }

    /**
     * Uses a horizontal list. From Android 7.0 (API 24) the minimum width is 56 dp per entry of
     * dailyData, which updateUi sets from the same entity as the bar items.
     */
    public void setDailyChartData(ArrayList<BarChartItem> barChartItems) {
        BarChartAdapter dailyChartAdapter = new BarChartAdapter(getContext(), barChartItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(dailyChartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * The temperature list is built on an I/O thread and drawn on the main thread, where the chart
     * must be touched.
     */
    public void loadHourlyChart() {
        Observable<ArrayList<Integer>> observable = createTemperatureObservable();
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createTemperatureObserver());
    }

    /**
     * The chart's Y range runs from the lowest value minus 5 to the highest plus 2, for example 7
     * to 23 for hours from 12 to 21 degrees. The list is copied before sorting, so the caller's
     * order is unchanged. An empty list leaves the axis as it was.
     */
    private void setAxisRange(ArrayList<Integer> temperatureList, YAxis axis) {
        ArrayList<Integer> sortedList = new ArrayList<>(temperatureList);
        Collections.sort(sortedList);
        if (sortedList.isEmpty())
            return;
        float max = sortedList.get(sortedList.size() - 1) + 2;
        float min = sortedList.get(0) - 5;
        axis.setAxisMaximum(max);
        axis.setAxisMinimum(min);
        DebugLog.loge("Address: " + address.getFormatted_address());
        DebugLog.loge("_AxisMaximum: " + max);
        DebugLog.loge("_AxisMinimum: " + min);
    }

    /**
     * An empty list draws nothing. The chart takes no touches and hides the grid, legend,
     * description and both axes, so only the line, the fill and the value labels show.
     */
    public void drawHourlyChart(ArrayList<Integer> temperatures) {
        if (hourlyChart != null && !temperatures.isEmpty()) {
            updateChartMargins();
            hourlyChart.getDescription().setEnabled(false);

            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);
            hourlyChart.setDrawGridBackground(false);


            hourlyChart.setDragDecelerationEnabled(false);

            setChartData(temperatures);

            hourlyChart.getLegend().setEnabled(false);

            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextColor(Color.TRANSPARENT);
            hourlyChart.getXAxis().setEnabled(false);
        }
    }

    /**
     * Each point's x is its index in the hourly list and y is its temperature. When the chart
     * already has a data set, only its values are replaced and the chart is notified, so the style
     * from the first draw is kept; otherwise a new styled data set is created.
     */
    public void setChartData(ArrayList<Integer> data) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setAxisRange(data, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> yDownVals = new ArrayList<>();
        for (int index = 0; index < data.size(); index++) {
            Entry entry = new Entry(index, data.get(index), null);
            yDownVals.add(entry);
        }

        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(yDownVals);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet lineDataSet = new LineDataSet(yDownVals, "");
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setColor(Color.parseColor("#e6424d"));
            lineDataSet.setLineWidth(2f);
            lineDataSet.setValueTextSize(14f);
            lineDataSet.setValueTextColor(Color.WHITE);
            lineDataSet.setValueFormatter(new DegreeValueFormatter(getContext()));
            // From API 18 the area under the line is filled with the fade drawable; older versions
            // use plain white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                lineDataSet.setFillDrawable(drawable);
            } else {
                lineDataSet.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(lineDataSet);
            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }
        hourlyChart.invalidate();
    }

    /**
     * Reads weatherEntity when subscribed on the I/O thread, rounding each hour's temperature in
     * the display unit. With no entity or no hours, it emits an empty list, which drawHourlyChart
     * ignores. Nothing is emitted once the subscriber has been disposed.
     */
    public Observable<ArrayList<Integer>> createTemperatureObservable() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> e) {
                double cTemperature;
                ArrayList<Integer> temperatures = new ArrayList<>();
                if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
                    for (DataHour dataHour : weatherEntity.getHourly().getData()) {
                        int fDegree = (int) Math.round(dataHour.getTemperature());
                        if (!isFahrenheit()) {
                            cTemperature = WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature());
                            temperatures.add((int) Math.round(cTemperature));
                        } else {
                            temperatures.add(fDegree);
                        }
                    }
                }
                if (!e.isDisposed()) {
                    e.onNext(temperatures);
                    e.onComplete();
                }
            }
        });
    }

    /**
     * Only onNext acts, passing the list to drawHourlyChart on the main thread. Errors and
     * completion are ignored.
     */
    public Observer<ArrayList<Integer>> createTemperatureObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(ArrayList<Integer> temperatures) {
                drawChart(temperatures);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }

            public void drawChart(ArrayList<Integer> temperatures) {
                drawHourlyChart(temperatures);
            }
        };
    }

    /**
     * Rebuilds the hourly adapter with the current data, offset and units, and starts the hourly
     * chart. From API 24 the minimum width is 70 dp per hour in 12-hour mode and 50 dp otherwise,
     * so 48 hours in 24-hour mode give 2400 dp. Exceptions are logged and end the method, after
     * the chart has already been started.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyAdapter2(getContext(), hourlyData, timeOffset, isFahrenheit(), isTimeFormat12h(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            loadHourlyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h())
                    hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                else
                    hourlyRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return;
        }
    }

    /**
     * Rebuilds the daily adapter with the location's timezone, then the bar chart, and from API 24
     * sets the list's minimum width to 56 dp per day. Exceptions are logged.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);

            updateDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return;
        }
    }

    /**
     * Redraws every temperature view from the stored currently and today using the same rules as
     * updateUi, including the leading zero for 1 to 9 degrees Celsius. It then rebuilds both
     * lists, which redraw both charts in the new unit.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            temperatureText.setText(String.valueOf(Math.round(currently.getTemperature())));
            minTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
            maxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
            temperatureUnitText.setText("F");
            dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
        } else {
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            temperatureUnitText.setText("C");
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            else
                temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * After the base class's handling, only the wind speed is redrawn from the stored mph value,
     * with the same three-way unit choice as updateUi.
     */
    @Override
    public void onTick() {

        super.onTick();

        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " ");
            windSpeedUnitText.setText(R.string.distance_km);
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))) + " ");
            windSpeedUnitText.setText(R.string.distance_ms);
        } else {
            windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())) + " ");
            windSpeedUnitText.setText(R.string.distance_mi);
        }
    }

    /**
     * A non-null timezone means updateUi has run, so weatherEntity and its first day exist.
     * Sunrise, sunset and the clock are redrawn, and the hourly list is rebuilt because its items
     * take the time format as a constructor argument.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!isTimeFormat12h()) {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            onMinuteTick();

            setupHourlyList();
        }
    }

    /**
     * Redraws the date line in the newly chosen format from the observation time, or from the
     * current time when there are no current conditions.
     */
    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        if (currently != null)
            dateText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "EEE.") + DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, WeatherUtils.getDateFormat(getContext())));
        else
            dateText.setText(DateFormatter.formatTime(System.currentTimeMillis(), timeOffset, "EEE.") + DateFormatter.formatTime(System.currentTimeMillis(), timeOffset, WeatherUtils.getDateFormat(getContext())));
    }

    /**
     * Redraws only the precipitation text for the chosen unit, with the same format as updateUi.
     */
    @Override
    public void onFlush() {
        super.onFlush();
        DecimalFormat dfp = new DecimalFormat("#0.######");

        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(dfp.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(dfp.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Redraws only the pressure text for the chosen unit, with the same choices as updateUi.
     */
    @Override
    public void onResume2() {
        super.onResume2();

        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * The dialog and spinner are always stopped. For a weather request, the page is marked as
     * loaded and the message is shown when not empty. Error code -101 keeps the current
     * background; any other code sets the default background.
     */
    @Override
    public void onNetworkError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherNetwork.setRequesting(false);
            mainActivity.setWeatherLoaded(true);
            if(errorCode != -101){
                mainActivity.setBackgroundId(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if(!message.isEmpty()) showToast(message);
        }
        super.onNetworkError(requestType, errorCode, message);
    }

    /**
     * A Volley error falls back to the default background and stops the refresh spinner.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mainActivity.setBackgroundId(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Detail dialogs share one lazily created WeatherDialogs. The "more" links open the hourly or
     * daily screen only when there is data, passing the list, timezone, offset and address name
     * and locking the drawer closed. The radar views open the radar screen when the host is
     * MainActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_detail_currently:
                if (weatherDialogs == null) {
                    weatherDialogs = new WeatherDialogs();
                }
                weatherDialogs.showCurrentlyDialog(getContext(), currently, timeOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (weatherDialogs == null) {
                    weatherDialogs = new WeatherDialogs();
                }
                weatherDialogs.showWeatherDetailDialog(getContext(), weatherEntity, currently, timeOffset);
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyForecastFragment = new HourlyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyForecastFragment.setArguments(bundle);

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    mainActivity.showFragment(mainActivity.hourlyForecastFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if (dailyData.size() != 0) {
                    mainActivity.detailFragment = new DayForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", this.timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.detailFragment.setArguments(bundle);

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.detailFragment, true);
                }
                break;
            case R.id.btn_radar_address:
            case R.id.tv_overlay_web_radar:
                MainActivity activityContext = null;
                if (getContext() instanceof MainActivity)
                    activityContext = ((MainActivity) getContext());
                if (activityContext != null) {
                    activityContext.openRadarForAddress();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The existing comment covers this method.
     */
    @Override
    public void onStop() {
        // The pending radar timeout is cancelled and a running load is stopped. The WebView is
        // kept, as the same view shows the radar again after a restart. Both flags are then
        // cleared, which lets the next successful weather response start a fresh radar load.
        stopped = true;
        try {
            cancelRadarTimeout();
            if(radarWebView != null && radarLoading){
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
            }
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Does the same as the "more" links in onClick, but without the empty-list check, and isOpen
     * is not read.
     */
    @Override
    public void onViewToggle(View view, boolean isOpen) {
        switch (view.getId()) {
            case R.id.ll_hour:
                {
                    mainActivity.hourlyForecastFragment = new HourlyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyForecastFragment.setArguments(bundle);

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    mainActivity.showFragment(mainActivity.hourlyForecastFragment, true);
                }
                break;

            case R.id.ll_day:
                {
                    mainActivity.detailFragment = new DayForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.detailFragment.setArguments(bundle);

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.detailFragment, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A tap on a day's name opens the hourly screen for that day, using the daily entry at
     * position for its time. This only happens after data has been drawn. Any exception, such as a
     * missing geometry or a position outside the list, is logged and nothing opens.
     */
    @Override
    public void onItemCheck(View view, int position, boolean isCheck) {
        switch (view.getId()) {
            case R.id.tv_day_of_week:
                try {
                    if (weatherEntity != null) {
                        // This local holds the formatted address text and hides the address field
                        // for the rest of this block.
                        String address = this.address.getFormatted_address();
                        double latitude = this.address.getGeometry().getLocation().getLat();
                        double longitude = this.address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(position).getTime();

                        mainActivity.secondaryFragment = HourlyWeatherFragment.newInstance(address, timezone, latitude, longitude, time);

                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.secondaryFragment, true);
                    }

                } catch (Exception ex) {
                    DebugLog.loge(ex);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Touches in an hourly or daily row tell the activity's pager not to intercept the current
     * gesture, so scrolling those lists sideways does not change pages.
     */
    @Override
    public void onItemPosition(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the current time at the location, shifted by timeOffset, and not the observation time.
     * In 24-hour mode the AM/PM view is cleared; in 12-hour mode it shows the marker next to the
     * hh:mm text. Errors are logged and leave the previous text.
     */
    @Override
    public void onMinuteTick() {
        try {
            if (!isTimeFormat12h()) {
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTime(timeOffset, "a"));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
