/*
 * Feeds the daily rows of the Hourly - Daily widget's list from cached weather for the address
 * that the widget currently shows. loadData picks the address through WidgetNavigator and fetches
 * its WeatherEntity. It copies one page of days into items as DailyItem entries, or adds null
 * placeholders when there is no address, geometry or weather. getViewAt turns each entry into a
 * row with the weekday, an icon and the rounded max and min, converted to Celsius when the unit is
 * C. onDataSetChanged moves pageIndex forward when the provider has queued this widget id in
 * WidgetStorage.dailyNextPageIds, then reloads, so a row tap steps through the forecast one page
 * at a time.
 */
package com.weather.with.background.widget.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.DebugLog;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.widgets.WidgetNavigator;
import com.weather.with.background.widget.widgets.WidgetStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the daily forecast rows of the Hourly - Daily widget.
 */

public class WidgetDailyFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Holds the row most recently built by getViewAt; getLoadingView returns this same object.
     */
    private RemoteViews itemView;
    private Context context;
    private volatile int appWidgetId;
    /**
     * Rows for the current page, cleared and refilled by every loadData; a null entry stands for a
     * placeholder row.
     */
    private volatile List<DailyItem> items = new ArrayList<>();
    /**
     * The "lat,lng" key of the shown address, first read from WidgetStorage; loadData compares it
     * with the freshly resolved key to detect an address switch, and every row's click carries it.
     */
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile String timezone = "";
    private volatile String temperatureUnit = "C";
    private WidgetNavigator addressLoader;
    /**
     * Zero-based page of days. onDataSetChanged raises it; it goes back to 0 on an address change,
     * when it runs past the data, and in fillPlaceholders.
     */
    private int pageIndex = 0;

    public WidgetDailyFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetStorage.getWidgetAddressId(this.context, appWidgetId);
        // The preference is a string parsed as a boolean, so a missing value or anything other
        // than "true" gives Celsius.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey
                ("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        addressLoader = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadData();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemView = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);
        // Positions past the end of items keep the bare layout with no text set, because getCount
        // always reports 5 rows even when fewer days were loaded.
        if (position <= items.size() - 1) {
            DailyItem dailyItem = items.get(position);
            if (dailyItem != null) {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(dailyItem.timestamp, timezone, "EEE"));
                itemView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(dailyItem.icon));
                // Temperatures are converted only for display; in the F branch they are just
                // rounded, so 71.6 becomes "72".
                if (temperatureUnit.equals("C")) {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.maxTemperature))));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.minTemperature))));
                } else {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(dailyItem.maxTemperature)));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(dailyItem.minTemperature)));
                }
            } else {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        // Every row, placeholders included, gets the same fill-in extras, which merge into the
        // list's WIDGET_DAILY_NEXT template set by the provider.
        Intent extras = new Intent();
        extras.putExtra("ADDRESS_NAME", addressName);
        extras.putExtra("ADDRESS_ID", addressId);
        itemView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extras);
        return itemView;
    }

    private DailyItem toDayItem(DataDay dataDay) {
        DailyItem result = new DailyItem();
        result.icon = dataDay.getIcon();
        // The source time is in seconds; multiplying by 1000L gives milliseconds and keeps the
        // product in long arithmetic.
        result.timestamp = dataDay.getTime() * 1000L;
        result.minTemperature = dataDay.getTemperatureMin();
        result.maxTemperature = dataDay.getTemperatureMax();
        return result;
    }

    private void loadData() {
        int addressPosition = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);
        Address storedAddress = addressLoader.selectAddress(context, addressPosition, appWidgetId);
        items.clear();

        List<DailyItem> itemList = new ArrayList<>();
        if (storedAddress != null && storedAddress.getGeometry() != null) {
            String addressKey =  WeatherUtils.buildLocationKey(storedAddress.getGeometry().getLocation().getLat(),
                    storedAddress.getGeometry().getLocation().getLng());
            // A different key means the widget now shows another address, so paging restarts at
            // the first page.
            boolean isAddressChanged = !addressId.equals(addressKey);
            if (isAddressChanged) {
                pageIndex = 0;
            }
            addressId = addressKey;
            WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context,
                    storedAddress.getGeometry().getLocation().getLat(), storedAddress.getGeometry().getLocation().getLng());
            if (weatherEntity != null) {
                timezone = weatherEntity.getTimezone();
                addressName = storedAddress.getFormatted_address();
                // pages of 5 days; wrap to the first page when past the end
                if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size()
                        || pageIndex * 5 >= weatherEntity.getDaily().getData().size()) {
                    pageIndex = 0;
                }
                // Example with 8 days: page 0 gives start 0 and end 5 and loads days 0-5. Page 1
                // gives start 5 and end 10; since 10 >= 8, start becomes max(0, 5 - (10 - 7)) = 2
                // and days 2-6 load. Page 2 meets the wrap check (10 >= 8) and falls back to page
                // 0.
                int startIndex = pageIndex*  5;
                int endIndex = (pageIndex + 1) * 5;
                // The last page is shifted back to stay full, but not before the first day.
                if (endIndex >= weatherEntity.getDaily().getData().size()) {
                    startIndex = Math.max(0, startIndex - (endIndex - (weatherEntity.getDaily().getData().size() - 1)));
                }
                for (int i = startIndex; i <= endIndex; i++) {
                    // Only indices below size - 1 are read, so the loop never reads past the list
                    // even when endIndex overshoots it.
                    if (i < weatherEntity.getDaily().getData().size() - 1) {
                        DailyItem dailyItem = toDayItem(weatherEntity.getDaily().getData().get(i));
                        itemList.add(dailyItem);
                    }
                }
            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }
        items.addAll(itemList);
    }

    /**
     * Resets paging and appends null entries; getViewAt shows each one as "--" text with no icon.
     */
    public void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i ++) {
            items.add(null);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The row count is fixed, whatever number of items loadData produced.
        return 5;
    }

    @Override
    public RemoteViews getLoadingView() {
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, reported as stable by hasStableIds.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey
                ("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        // The provider adds this id on a daily-row tap before it notifies, so each tap moves
        // forward one page. Removing the id stops a later refresh from moving forward again.
        if (WidgetStorage.dailyNextPageIds.contains(String.valueOf(appWidgetId))) {
            WidgetStorage.dailyNextPageIds.remove(String.valueOf(appWidgetId));
            pageIndex ++;
        }
        loadData();
    }
}
