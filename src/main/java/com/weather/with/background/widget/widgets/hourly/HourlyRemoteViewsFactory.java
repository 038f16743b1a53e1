/*
 * Builds the rows of an hourly weather widget's list. loadItems resolves the address chosen for
 * this widget, fetches weather for its coordinates and keeps a window of about five hours from the
 * hourly data as the current page. The constructor and onDataSetChanged read the time-format and
 * temperature-unit preferences, and onDataSetChanged moves to the next page when this widget's id
 * is in a set held by WidgetStorage. getViewAt then draws each of five positions from items,
 * showing null entries as dashes, and attaches a click intent that carries the address name and
 * key.
 */
package com.weather.with.background.widget.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.widgets.WidgetNavigator;
import com.weather.with.background.widget.widgets.WidgetStorage;

import java.util.ArrayList;
import java.util.List;

public class HourlyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private RemoteViews remoteViews;
    /**
     * Rows for the current page; fillPlaceholders fills it with null entries, which getViewAt
     * draws as dashes.
     */
    private volatile List<DailyItem> items = new ArrayList<>();
    /**
     * Starts as the stored address id and is later replaced by a key built from the coordinates,
     * so a change of location can be detected in loadItems.
     */
    private volatile String locationKey = "";
    private volatile String addressName = "";
    /**
     * Offset of the location's local time from UTC, in milliseconds, passed to DateFormatter.
     */
    private volatile int timeOffset = 0;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    private volatile int appWidgetId;
    /**
     * Zero-based page of five hours; it is reset to 0 on a location change, when it runs past the
     * data, or when placeholders are shown.
     */
    private int pageIndex = 0;
    private WidgetNavigator addressProvider;

    public HourlyRemoteViewsFactory(Context applicationContext, Intent intent) {
        context = applicationContext;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        locationKey = WidgetStorage.getWidgetAddressId(context, appWidgetId);
        // The preference is stored as a string, and only a value of "true", in any case, selects
        // 12h; a missing or other value gives 24h.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))
                ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))
                ? "F"
                : "C";
        addressProvider = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        // Only items are loaded here, because the constructor has already read the preferences.
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Preferences are read again on every refresh, so unit or format changes take effect
        // without recreating the factory.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))
                ? "F"
                : "C";
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))
                ? "12h"
                : "24h";
        // Each entry for this widget advances the page once. It is removed so that the
        // same request does not advance the page again.
        if (WidgetStorage.hourlyNextPageIds.contains(String.valueOf(appWidgetId))) {
            WidgetStorage.hourlyNextPageIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        // Positions past the loaded items keep the layout's default contents but still get a click
        // intent.
        if (position <= items.size() - 1) {
            DailyItem item = items.get(position);
            if (item != null) {
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(item.icon));
                // The stored temperature is treated as Fahrenheit. For C it is converted and then
                // rounded; for F it is only rounded.
                if (temperatureUnit.equals("C"))
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemperature))));
                else
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(item.maxTemperature)));
                if(timeFormat.equals("12h"))
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                        DateFormatter.formatTime(item.timestamp, timeOffset, "hh:mm a"));
                else
                    remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatTime(item.timestamp, timeOffset, "HH:mm"));

            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
        // Every row fills in the same address name and key, so a click on any hour opens the same
        // location.
        Intent itemIntent = new Intent();
        itemIntent.putExtra("ADDRESS_NAME", addressName);
        itemIntent.putExtra("ADDRESS_ID", locationKey);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, itemIntent);
        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the row built by the most recent getViewAt call.
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, which is what hasStableIds relies on.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DailyItem createItem(DataHour data) {
        DailyItem item = new DailyItem();
        item.icon = data.getIcon();
        // Hourly times are in seconds and are converted to the milliseconds that formatTime
        // expects.
        item.timestamp = data.getTime() * 1000L;
        item.minTemperature = data.getTemperature();
        item.maxTemperature = data.getTemperature();
        return item;
    }

    private void loadItems() {
        int addressPosition = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressProvider.selectAddress(context, addressPosition, appWidgetId);
        // The list is emptied first and the new rows are appended at the end, so a failed lookup
        // leaves only placeholders.
        items.clear();
        List<DailyItem> tmpItems = new ArrayList<>();
        if (address != null && address.getGeometry() != null) {
            String locationId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // When the address resolves to a different location, paging starts again from the
            // first hour.
            if(!locationKey.equals(locationId)){
                pageIndex = 0;
            }
            locationKey = locationId;

            WeatherEntity weatherResponse = ApplicationModules.getInstance()
                    .getWeatherData(context, address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng());
            if (weatherResponse != null) {
                try {
                    // The offset is read as hours and converted to milliseconds; for example "5.5"
                    // gives 5.5 × 3,600,000 = 19,800,000. If parsing fails, the previous offset is
                    // kept.
                    timeOffset = (int) (Float.parseFloat(weatherResponse.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException numberFormatException) {
                }
                addressName = address.getFormatted_address();
                if((pageIndex - 1) * 5 >= weatherResponse.getHourly().getData().size()){
                    pageIndex = 0;
                }
                // A page that would start at or past the end wraps back to the first hour; with 48
                // hours, pageIndex 10 gives 50 ≥ 48 and resets to 0.
                if(pageIndex * 5 >= weatherResponse.getHourly().getData().size()){
                    pageIndex = 0;
                }
                // Page of hours to show; near the end the window is shifted back to stay inside the data
                int firstIndex = pageIndex * 5;
                int lastIndex = 5 + pageIndex * 5;
                // On the last page the window is shifted back so it still yields five hours. With
                // 48 hours and pageIndex 9, the window 45..50 becomes 42..50, and only indices
                // below 47 are kept, giving 42..46. The window never starts before the first hour.
                if(lastIndex >= weatherResponse.getHourly().getData().size()){
                    firstIndex = Math.max(0, firstIndex - (lastIndex - (weatherResponse.getHourly().getData().size() - 1)));
                }
                // The loop includes lastIndex, so a middle page yields six rows. With 48 hours and
                // pageIndex 1 it keeps indices 5 through 10, and getViewAt shows only the first
                // five because getCount is 5.
                for (int j = firstIndex; j <= lastIndex; j++) {
                    if(j < weatherResponse.getHourly().getData().size() - 1) {
                        tmpItems.add(createItem(weatherResponse.getHourly().getData().get(j)));
                    }
                }
            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }
        items.addAll(tmpItems);
    }

    public void fillPlaceholders() {
        // Placeholders always restart paging, and six null entries are added, of which getViewAt
        // draws the first five.
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }
}
