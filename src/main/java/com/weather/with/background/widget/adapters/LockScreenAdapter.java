/*
 * Runs a two-page lock screen from a Service. Position 0 shows the clock, current conditions, an
 * hourly strip and the unlock bar. Position 1 shows detailed conditions, hourly and daily lists,
 * and an ad slot. The constructor registers a once-a-minute time receiver and creates two
 * medium-rectangle ad views in static WeatherGlobals fields, which the bind methods later attach
 * to each page. Weather values pass through WeatherUtils conversions chosen by stored unit
 * preferences. The clock TextViews of the last bound page 0 are kept in fields so the receiver can
 * refresh them. A settings dialog toggles the lock-screen service and three daily alarms, and the
 * owner must call unregisterTimeReceiver to balance the registration.
 */
package com.weather.with.background.widget.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.Flags;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.NotificationPermission;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.weather.Currently;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.service.AlarmService;
import com.weather.with.background.widget.service.ServiceLockScreen;
import com.weather.with.background.widget.weather.WeatherGlobals;
import com.weather.with.background.widget.weather.callbacks.OnItemPositionListener;
import com.weather.with.background.widget.weather.callbacks.OnLoadStateListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;
import com.weather.with.background.widget.weather.customview.UnlockBar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also acts as the position listener for its HourlyAdapters, so a touch on an hourly list can stop
 * the pager from taking the gesture as a page swipe.
 */
public class LockScreenAdapter extends PagerAdapter implements OnItemPositionListener {

    
    /**
     * The hosting Service, used for inflation, preferences, receiver registration, starting and
     * stopping services, and alarms.
     */
    private Context context;
    /**
     * UTC offset of the forecast location in milliseconds, used for sunrise, sunset and hourly
     * times. It stays 0 when there is no weather or the offset does not parse.
     */
    private int timeOffsetMillis = 0;
    /**
     * Shown as the place name on both pages.
     */
    private String locationName = null;
    /**
     * May be null; both bind methods then skip every weather-dependent view.
     */
    private WeatherEntity weather;
    
    private OnViewToggleListener clickHandler;
    private Callback callback;
    private OnLoadStateListener unlockHandler;
    private NotificationPermission notificationChecker;
    /**
     * The pager that onItemPosition tells not to intercept touches.
     */
    private ViewPager pager;
    /**
     * Clock views from the most recently bound page 0; null until that page is bound, and
     * updateTime does nothing while either is null.
     */
    private TextView timeHourText;
    private TextView ampmText;


    /**
     * Registers the tick receiver at once, so each instance needs exactly one later
     * unregisterTimeReceiver call. The ad views are requested before any page exists so the bind
     * methods can place whatever WeatherGlobals holds by then.
     */
    public LockScreenAdapter(Service context, WeatherEntity weatherEntity, String locationName, OnViewToggleListener handler, Callback listener,
                             OnLoadStateListener unlockHandler, NotificationPermission notificationChecker, ViewPager pager) {
        this.context = context;
        this.weather = weatherEntity;
        this.clickHandler = handler;
        this.callback = listener;
        this.unlockHandler = unlockHandler;
        this.locationName = locationName;
        this.notificationChecker = notificationChecker;
        this.pager = pager;
        // ACTION_TIME_TICK is sent once a minute and only to receivers registered at runtime,
        // which is why registration happens here rather than in a manifest.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (Flags.alwaysTrue){
            loadTopBanner();
            loadBottomBanner();
        }

        // The offset is in hours, possibly fractional: "5.5" gives 5.5 × 60 × 60 × 1000 =
        // 19,800,000 ms. A full 24 hours, 86,400,000, still fits in an int.
        if (weather != null) {
            try {
                timeOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException exception) {
                // do nothing use default time zone
            }
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, for example on a second call, so the
     * failure is only logged.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Offline, nothing is requested and WeatherGlobals.headerAdView keeps its previous value,
     * which may be null or a view from an earlier instance. The listener shows the view when an ad
     * arrives and hides it on failure, so an empty slot takes no space.
     */
    private void loadTopBanner() {
        if (!Flags.alwaysTrue || !UtilsLib.isNetworkConnect(context))return;
        WeatherGlobals.headerAdView = AdLoader.createMediumRectangleAd(context, context.getString(R.string.banner_medium_lock_screen), new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The static field may have been replaced or cleared by the time the callback
                // runs, hence the check before touching it.
                if (WeatherGlobals.headerAdView != null){
                    WeatherGlobals.headerAdView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                if (WeatherGlobals.headerAdView != null){
                    WeatherGlobals.headerAdView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Same pattern as loadTopBanner, but for the ad placed on page 1. It uses the same ad unit
     * string and stores into WeatherGlobals.middleAdView.
     */
    private void loadBottomBanner() {
        if (!Flags.alwaysTrue || !UtilsLib.isNetworkConnect(context))return;
        WeatherGlobals.middleAdView = AdLoader.createMediumRectangleAd(context, context.getString(R.string.banner_medium_lock_screen), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                if (WeatherGlobals.middleAdView !=null){
                    WeatherGlobals.middleAdView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (WeatherGlobals.middleAdView !=null){
                    WeatherGlobals.middleAdView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Fixed at two pages; instantiateItem handles exactly positions 0 and 1.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Reports from HourlyAdapter, which receives this adapter as its listener, make the ViewPager
     * stop intercepting the current touch stream, so horizontal drags stay with the list.
     */
    @Override
    public void onItemPosition(View v, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Position 0 inflates fragment_lock_screen_banner and fills it with bindHomeView. Position 1
     * inflates fragment_lock_screen_home and fills it with bindBannerView. The IDs each bind
     * method looks up must therefore exist in the layout it is paired with here. Each page gets
     * its own fresh LockScreenViews holder.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This placeholder is returned only for positions other than 0 and 1, which getCount never
        // yields.
        View itemView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0:
                itemView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert itemView != null;
                container.addView(itemView, 0);
                bindHomeView(itemView, new LockScreenViews());
                break;

            case 1:
                itemView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert itemView != null;
                container.addView(itemView, 1);
                bindBannerView(itemView,new LockScreenViews());
                break;
        }

        // The returned view itself is the page key that isViewFromObject compares and destroyItem
        // removes.
        return itemView;
    }

    /**
     * Fills the detail page. With null weather it returns without finding any views. The daily
     * list must hold at least one day, and a parse or lookup failure here is not caught, so it
     * leaves through instantiateItem.
     */
    private void bindBannerView(View view, final LockScreenViews views) {
        if (weather != null) {
            int weatherIconId = WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon());
            // A summary containing "Humid", matched case-sensitively, swaps in the humidity
            // drawable. Here that drawable is used for both icons.
            if (weather.getCurrently().getSummary().contains("Humid")){
                weatherIconId = R.drawable.humidity;
            }
            // Both preferences are stored as strings; parseBoolean is true only for "true" in any
            // case, so a missing value means Celsius and 24-hour time.
            boolean useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean use12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.adsBannerLayout = (LinearLayout) view.findViewById(R.id.ll_ads_banner_lock_screen);
            views.nativeAdTopLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.nativeAdBottomLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            // The shared middle ad view goes into this page's banner slot, and its clicks are
            // forwarded to clickHandler with true.
            AdLoader.showBannerAd(views.adsBannerLayout, WeatherGlobals.middleAdView);
            if (WeatherGlobals.middleAdView != null) {
                WeatherGlobals.middleAdView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickHandler.onViewToggle(view, true);
                    }
                });
            }
            views.detailsTemperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.detailsTemperatureUnitText = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            views.detailsTemperatureMaxText = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            views.detailsTemperatureMinText = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            views.detailsWindText = (TextView) view.findViewById(R.id.tv_wind_details);
            views.detailsWindSpeedText = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            views.detailsSummaryText = (TextView) view.findViewById(R.id.tv_summary_details);
            views.precipTypeIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayList = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            views.detailsHourList = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            views.nameText = (TextView) view.findViewById(R.id.tv_name_lock);
            views.humidityText = (TextView) view.findViewById(R.id.tvHumidity);
            views.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitation);
            views.feelsLikeText = (TextView) view.findViewById(R.id.tvWillHome);
            views.sunriseText = (TextView) view.findViewById(R.id.tvSunrise);
            views.dewPointText = (TextView) view.findViewById(R.id.tvDewPoint);
            views.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCover);
            views.pressureText = (TextView) view.findViewById(R.id.tvPressure);
            views.sunsetText = (TextView) view.findViewById(R.id.tvSunset);
            views.chanceOfRainText = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            views.moonPhaseText = (TextView) view.findViewById(R.id.tv_moon_phases);
            views.moonPhaseIcon = (ImageView) view.findViewById(R.id.iv_moon_phases);
            views.weatherIcon = (ImageView) view.findViewById(R.id.ivWeatherHome);
            views.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            views.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            final Currently current = weather.getCurrently();
            ArrayList<DataDay> days = weather.getDaily().getData();
            ArrayList<DataHour> hours = weather.getHourly().getData();
            // The first daily entry is treated as today and supplies the min and max temperatures
            // below.
            DataDay data = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();

            views.nameText.setText(locationName);
            views.nameText.setSelected(true);
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onViewToggle(v,true);
                }
            });

            views.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onViewToggle(v,true);

                }
            });
            // Cloud cover and humidity arrive as fractions: 0.47 rounds to 47 and is shown as "47
            // %".
            views.cloudCoverText.setText(String.valueOf(Math.round(current.getCloudCover() * 100)) + " %");
            views.precipTypeIcon.setImageResource(weatherIconId);
            views.weatherIcon.setImageResource(weatherIconId);
            views.humidityText.setText(String.valueOf(Math.round(current.getHumidity() * 100)) + " %");
            // Pressure is only rounded and labelled with the mbar unit string; no conversion is
            // applied.
            views.pressureText.setText(String.valueOf(Math.round(current.getPressure())) + " " + context.getString(R.string.unit_mbar));
            // The dew point is shown raw in Fahrenheit mode and converted otherwise, with no unit
            // suffix in either case.
            views.dewPointText.setText(String.valueOf(Math.round(useFahrenheit ? current.getDewPoint() : WeatherUtils.fahrenheitToCelsius(current.getDewPoint()))));
            views.detailsSummaryText.setText(WeatherUtils.translateSummary(current.getSummary(), context));
            views.detailsWindText.setText(WeatherUtils.getWindDirection(current.getWindBearing(), context));
            // The moon phase is a string parsed to double for both the name and the icon; a value
            // that does not parse throws out of this method.
            views.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()),context));
            views.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Builds "(type) NN%". A null probability is read as "0", and text that does not parse
            // gives " 0". For example "0.5" gives 0.5 × 100 = 50, shown as "(<type name>) 50%".
            StringBuilder rainTextBuilder = new StringBuilder();
            rainTextBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context,current.getPrecipType())).append(")");
            try {
                rainTextBuilder.append(" ").append((int) (Float.parseFloat(current.getPrecipProbability() == null ? "0" : current.getPrecipProbability()) * 100));
            } catch (NumberFormatException exception) {
                rainTextBuilder.append(" 0");
            }
            rainTextBuilder.append("%");
            views.chanceOfRainText.setText(rainTextBuilder.toString().trim());

            if (!use12Hour) {
                // Sunrise and sunset are multiplied by 1000L to get milliseconds as a long. Adding
                // timeOffsetMillis renders them in the location's zone, in "HH:mm" or "hh:mm a"
                // per the 12-hour preference.
                views.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMillis, "HH:mm"));
                views.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMillis, "HH:mm"));
            } else {
                views.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMillis, "hh:mm a"));
                views.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMillis, "hh:mm a"));
            }
            // Prints up to six decimals with no trailing zeros and at least one integer digit: 0.1
            // becomes "0.1" and 2.0 becomes "2".
            DecimalFormat df = new DecimalFormat("#0.######");

            // The wind preference defaults to Kmh. Kmh and Ms convert from the stored speed with
            // mphToKmh and mphToMs; any other stored value shows the raw speed with the miles
            // label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                views.detailsWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(current.getWindSpeed())) + " " + context.getString(R.string.distance_km));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                views.detailsWindSpeedText.setText(Math.round(WeatherUtils.mphToMs(current.getWindSpeed())) + " " + context.getString(R.string.distance_ms));

            } else {
                views.detailsWindSpeedText.setText(Math.round(current.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            // The precipitation preference defaults to mm, which converts with inchToMm. Any other
            // value shows the raw intensity with the inch unit.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                views.precipitationText.setText(df.format(WeatherUtils.inchToMm(current.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                views.precipitationText.setText(df.format(current.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Fahrenheit mode shows the stored temperatures rounded, with unit "f"; the Celsius
            // branch converts each one.
            if (useFahrenheit){
                views.feelsLikeText.setText("" + Math.round(current.getApparentTemperature()));
                views.detailsTemperatureUnitText.setText("f");
                views.detailsTemperatureText.setText("" + Math.round(current.getTemperature()));
                views.detailsTemperatureMinText.setText("" + Math.round(data.getTemperatureMin()));
                views.detailsTemperatureMaxText.setText("" + Math.round(data.getTemperatureMax()));

            }else {

                views.feelsLikeText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getApparentTemperature())));
                views.detailsTemperatureUnitText.setText("c");
                // Celsius values from 1 to 9 get a leading zero: 45°F converts to about 7.2, which
                // rounds to 7 and shows as "07". Zero and negative values are unpadded. The
                // non-short-circuit & gives the same result as && here.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) > 0){
                    views.detailsTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                } else {
                    views.detailsTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                }
                views.detailsTemperatureMinText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin())));
                views.detailsTemperatureMaxText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax())));
            }
            // The hourly list gets the location offset, both format flags and this adapter as its
            // position listener, and is laid out horizontally.
            HourlyAdapter adapterHour = new HourlyAdapter(context, hours, timeOffsetMillis, useFahrenheit, use12Hour, null, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.detailsHourList.setLayoutManager(layoutManager);
            views.detailsHourList.setItemAnimator(new DefaultItemAnimator());
            views.detailsHourList.setAdapter(adapterHour);
            adapterHour.notifyDataSetChanged();

            // The daily list gets the timezone string rather than the millisecond offset used by
            // the hourly list.
            DayAdapter adapterDay = new DayAdapter(context, days, timeZone, useFahrenheit,null, null);

            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayList.setLayoutManager(layoutManagerDay);
            views.dayList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off so the daily list moves with its scrolling parent instead of
            // scrolling on its own.
            views.dayList.setNestedScrollingEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the list is given a minimum height of 600 pixels.
                views.dayList.setMinimumHeight(600);
            }

            views.dayList.setAdapter(adapterDay);
            adapterDay.notifyDataSetChanged();

        }
    }

    /**
     * Fills the home page. The whole body is inside a catch-all, so any failure leaves the page
     * partly bound without a report. The unlock, settings and camera handlers are attached before
     * the weather check, so they work even when weather is null.
     */
    private void bindHomeView(View view, final LockScreenViews views) {
        try {
            boolean useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean use12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.nativeLeftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            views.summaryText = (TextView) view.findViewById(R.id.tv_summary_lock);
            views.temperatureUnitText = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            views.timeHourText = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            views.ampmText = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            views.dayText = (TextView) view.findViewById(R.id.tv_time_day_lock);
            views.temperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock);
            views.temperatureMaxText = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            views.temperatureMinText = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = (TextView) view.findViewById(R.id.tv_wind_speed);
            views.weatherThumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            views.hourList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            views.settingButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            views.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            views.addressText = (TextView) view.findViewById(R.id.tv_address_lock);
            views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // Places the shared header ad view into this page's left slot.
            AdLoader.showBannerAd(views.nativeLeftLayout, WeatherGlobals.headerAdView);
            // The adapter keeps the latest home page's clock views, so a newer page 0 takes over
            // the minute updates from an older one.
            timeHourText = views.timeHourText;
            ampmText = views.ampmText;
            // The unlock bar is reset to its start state each time the page is built.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    // A completed unlock is reported as onLoadFinished on the unlock handler, when
                    // one was given.
                    if (unlockHandler != null) {
                        unlockHandler.onLoadFinished();
                    }
                }
            });
            // Any touch on the bar reports onLoadStarted. Returning false leaves the event to the
            // bar's own handling so the slide still works.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    unlockHandler.onLoadStarted();
                    return false;
                }
            });
            // The click is reported to clickHandler first, then the settings dialog for this page
            // opens.
            views.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
            clickHandler.onViewToggle(v, true);
            showSettingsDialog(views, v);
                }
            });

            views.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onViewToggle(v, true);

                }
            });

            if (weather != null) {
                final Currently current = weather.getCurrently();
                // The first daily entry supplies today's min and max.
                DataDay data = weather.getDaily().getData().get(0);

                int weatherIconId = WeatherUtils.getWeatherIcon(current.getIcon());
                if (weather.getCurrently().getSummary().contains("Humid")){
                    weatherIconId = R.drawable.humidity;
                }
                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(locationName);
                // The day label uses the device's current time and default zone with "EEE."
                // followed by the app's date pattern. The location offset is not applied here.
                views.dayText.setText(new SimpleDateFormat("EEE." + WeatherUtils.getDateFormat(context)).format(Calendar.getInstance().getTime()));
                views.summaryText.setText(WeatherUtils.translateSummary(current.getSummary(), context));
                // The thumbnail uses the plain icon mapping for the current condition.
                views.weatherThumbnail.setImageResource(WeatherUtils.getWeatherIcon(current.getIcon()));
                // Called only after timeHourText and ampmText have been set above, so the clock
                // shows immediately instead of after the next tick.
                updateTime();

                // Same wind-unit choice as on the detail page: Kmh by default, Ms, or raw speed in
                // miles for anything else.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    views.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(current.getWindSpeed())) + " " + context.getString(R.string.distance_km));

                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    views.windSpeedText.setText(Math.round(WeatherUtils.mphToMs(current.getWindSpeed())) + " " + context.getString(R.string.distance_ms));

                } else {
                    views.windSpeedText.setText(Math.round(current.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
                }

                if (useFahrenheit){
                    views.temperatureText.setText("" + Math.round(current.getTemperature()));
                    // The view held as temperatureMinText receives the max_temperature label with
                    // the daily maximum, and temperatureMaxText receives the min_temperature label
                    // with the daily minimum.
                    views.temperatureMinText.setText(context.getString(R.string.max_temperature) + Math.round(data.getTemperatureMax()));
                    views.temperatureMaxText.setText(context.getString(R.string.min_temperature) + Math.round(data.getTemperatureMin()));
                    views.temperatureUnitText.setText("f");
                }else {
                    views.temperatureUnitText.setText("c");
                    // Same leading-zero rule as the detail page: Celsius values 1 to 9 show as
                    // "01" to "09".
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) > 0){
                        views.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                    } else {
                        views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                    }
                    views.temperatureMinText.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax())));
                    views.temperatureMaxText.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin())));

                }

                ArrayList<DataHour> dataHour = weather.getHourly().getData();
                // The home hourly strip is set up like the detail one, including this adapter as
                // its position listener.
                HourlyAdapter adapter = new HourlyAdapter(context, dataHour, timeOffsetMillis, useFahrenheit, use12Hour,null, this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.hourList.setLayoutManager(layoutManager);
                views.hourList.setItemAnimator(new DefaultItemAnimator());
                views.hourList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception exception) {
            // ignore exception.
        }
    }

    /**
     * Builds the dialog once per page holder and reuses it on later opens. The TYPE_SYSTEM_ALERT
     * window type lets a dialog from a Service context appear above other windows. The window
     * feature must be requested before setContentView, as Android requires.
     */
    private void showSettingsDialog(LockScreenViews views, View v) {
        if (views.settingsDialog == null) {
            views.settingsDialog = new Dialog(context);
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background shows.
            views.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.dialog_rename, null);
            views.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            views.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.settingsDialog.setContentView(rootView);
            views.settingsDialog.setCancelable(true);
            WeatherUtils.resizeView(context, rootView, 90, -1);
        }

        // Toggle states are reloaded from preferences on every open, and their listeners are
        // attached again each time.
        final ToggleButton toggleLock = (ToggleButton) views.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton toggleNotice = (ToggleButton) views.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) views.settingsDialog.findViewById(R.id.tvDoneLock);
        // The notification flag is stored as the string "true" or "false", while the lock-screen
        // flag is a real boolean.
        toggleNotice.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",context)));
        toggleLock.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",context));

        // The notification toggle accepts taps only while notifications can be posted. Its
        // listener checks again and shows a toast instead.
        if (notificationChecker.canPostNotifications()) {
            toggleNotice.setClickable(true);
        } else {
            toggleNotice.setClickable(false);
        }

        // Starts or stops ServiceLockScreen to match the toggle and stores the new state under
        // KEY_LOCK_SCREEN.
        toggleLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        toggleNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When notifications are allowed, checking schedules the three daily alarms and
                // unchecking cancels them, each saving the matching string. Otherwise only the
                // enable-notifications toast appears.
                if (notificationChecker.canPostNotifications()) {

                    if (isChecked) {
                        scheduleAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","true",context);
                    } else {
                        cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","false",context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Done reports false to clickHandler, closes the dialog and broadcasts the unlock action.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickHandler.onViewToggle(view,false);
                views.settingsDialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        views.settingsDialog.show();

    }

    private void startLockService() {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // A plain broadcast with a custom action string; any receiver registered for that action
        // gets it.
        context.sendBroadcast(new Intent("com.weather.with.background.widget.weather.unlock"));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
         ((ViewPager) container).removeView((View)object);
    }


    @Override
    public  boolean isViewFromObject(View view,Object object) {
       // Pages are matched by identity because instantiateItem returns the view itself as the key.
       return  view == object;
    }
    
    /**
     * Three alarms at 06:00, 12:00 and 18:00. Their request codes 111, 112 and 113 keep the
     * PendingIntents apart, because intents that differ only in extras are treated as the same.
     */
    private void scheduleAlarms() {
        setDailyAlarm(111, 6, 0, 0);
        setDailyAlarm(112, 12, 0, 0);
        setDailyAlarm(113, 18, 0, 0);
    }

    /**
     * The first trigger is today at the given time, with milliseconds left at their current value.
     * If that time has already passed, AlarmManager delivers it promptly and then repeats every
     * INTERVAL_DAY. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code, so
     * the HOUR_OF_DAY extra is current.
     */
    private void setDailyAlarm(int id, int hour, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager manager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, hour);
        today.set(Calendar.MINUTE, minute);
        today.set(Calendar.SECOND, second);

        manager.setRepeating(AlarmManager.RTC_WAKEUP, today.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The intents here carry no extras, which does not matter for matching. Each cancel call
     * targets the alarm with the same service intent and request code as scheduleAlarms.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager manager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        manager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Runs updateTime on each minute tick while the constructor's registration is active.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * Shows the device clock in the default zone; the location offset is not used. In 12-hour
     * mode, 14:05 shows "02:05" plus the locale's PM marker. In 24-hour mode it shows "14:05" and
     * clears the marker view. Errors are logged and the old text stays.
     */
    public void updateTime() {
        if (timeHourText == null || ampmText == null){
            return;
        }
        try {
            if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                timeHourText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                ampmText.setText("");
            } else {
                String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeHourText.setText(time);
                ampmText.setText(ampm);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }






    /**
     * An empty interface; the constructor stores the given instance and no method here calls into
     * it.
     */
    public interface Callback {

    }

    /**
     * Holds one page's views. Each instantiateItem call creates its own holder, so only the fields
     * for that page's layout get filled. The cached settings dialog also lives here, one per home
     * page.
     */
    private class LockScreenViews{
        LinearLayout nativeLeftLayout;
        private Dialog settingsDialog;
        TextView summaryText;
        TextView timeHourText;
        TextView temperatureUnitText;
        TextView ampmText;
        TextView temperatureText;
        TextView temperatureMaxText;
        TextView dayText;
        TextView temperatureMinText;
        TextView windSpeedText;
        ImageView weatherThumbnail;
        RecyclerView hourList;
        RecyclerView detailsHourList;
        RecyclerView dayList;
        ImageView settingButton;
        ImageView cameraButton;
        UnlockBar unlockBar;
        TextView addressText;
        TextView nameText;
        ImageView precipTypeIcon;
        TextView detailsSummaryText;
        TextView detailsWindText;
        TextView detailsTemperatureMinText;
        TextView detailsTemperatureMaxText;
        ImageView weatherIcon;
        TextView detailsTemperatureText;
        TextView detailsTemperatureUnitText;
        TextView precipitationText;
        TextView humidityText;
        TextView detailsWindSpeedText;
        TextView feelsLikeText;
        TextView sunriseText;
        TextView dewPointText;
        TextView pressureText;
        TextView cloudCoverText;
        TextView sunsetText;
        TextView chanceOfRainText;
        TextView moonPhaseText;
        ImageView moonPhaseIcon;
        ImageView shareButton;
        ImageView rateButton;
        LinearLayout adsBannerLayout;
        LinearLayout nativeAdTopLayout;
        LinearLayout nativeAdBottomLayout;

    }
}
