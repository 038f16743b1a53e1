/*
 * Drives the Hourly - Daily home-screen widget. onUpdate reads the address count and the
 * preferences, then calls updateWidget for each widget. updateWidget resolves the address through
 * WidgetNavigator and shows either the empty layout or a header with the clock, current conditions
 * and today's range, plus the two lists. It starts WidgetService when data is missing or older
 * than 30 minutes. Button and row taps return to onReceive as broadcasts carrying an action extra.
 * That extra switches the address, forces a refresh, or queues a page step in WidgetStorage before
 * the list factories are notified.
 */
package com.weather.with.background.widget.widgets.hourly;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.SettingActivity;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.service.WidgetService;
import com.weather.with.background.widget.widgets.WidgetNavigator;
import com.weather.with.background.widget.widgets.WidgetStorage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WidgetHourlyDailyProvider extends AppWidgetProvider {

    /**
     * Created lazily, both in updateWidget and in onReceive.
     */
    private WidgetNavigator addressManager;
    /**
     * These three fields are set only in onUpdate; an updateWidget call on an instance that
     * skipped it uses "C", "12h" and 0, and 0 hides the address arrows.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private int addressCount = 0;

    public void updateWidget(Context context,
                                    AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (addressManager == null) {
            addressManager = new WidgetNavigator();
        }
        int addressIndex = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);
        // Maps the widget's saved position to an Address; null leads to the empty layout.
        Address targetAddress = addressManager.selectAddress(context, addressIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_hourly_daily);

        if (targetAddress == null) {
            views = createEmptyView(context, appWidgetId);
        } else {
            // The current-location entry has no coordinates until WidgetService finds them.
            String addressKey = WidgetNavigator.getAddressKey(targetAddress);
            WeatherEntity weatherEntity = targetAddress.getGeometry() == null ? null : addressManager.getWeatherData
                    (context, targetAddress.getGeometry().getLocation().getLat(),
                            targetAddress.getGeometry().getLocation().getLng());
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, " + WeatherUtils.getDateFormat(context));
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            // The device-time clock is set first so the header shows a time even without weather;
            // when weather exists it is overwritten below with the location's time.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, currentDate);
            views.setTextViewText(R.id.tv_widget_address_name, targetAddress.getFormatted_address());
            views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
            boolean willUpdateWeatherData = false;
            if (weatherEntity != null) {
                int timeOffset;
                try {
                    // offset is given in hours, converted to milliseconds
                    timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ex) {
                    // Example: an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. A null or
                    // non-numeric offset lands here, and an offset of 0 is passed on.
                    timeOffset = 0;
                    DebugLog.loge(ex);
                }

                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(timeOffset, "a"));
                }
                views.setTextViewText(R.id.tv_widget_address_name, targetAddress.getFormatted_address());
                views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                // In Celsius mode each value is rounded in Fahrenheit, converted, then rounded
                // again. The first daily entry supplies the max and min, so the daily list must
                // not be empty.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                // Clears any bitmap on iv_background_widget; the weather background is set through
                // iv_default_background_widget above.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder chanceOfRain = new StringBuilder();
                // Example: a type name "Rain" with probability "0.35" gives "(Rain) 35%". A null
                // probability counts as "0", and an unparsable one appends 0.
                chanceOfRain.append("(");chanceOfRain.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));chanceOfRain.append(")");
                try {
                    chanceOfRain.append(" ");chanceOfRain.append((int)(Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    chanceOfRain.append(" ");chanceOfRain.append(0);
                }
                chanceOfRain.append("%");
                views.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRain.toString());
                // Humidity is a fraction, so 0.62 shows as "62%".
                views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                // refresh data older than 30 minutes
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    // Stale data is requested only when online, and unlike the missing-data branch
                    // this path does not check pendingAddressKeys.
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestWidgetRefresh(context, targetAddress);
                    }
                }
                // The lists are bound only when weather exists; the notify makes both factories
                // reload their rows.
                bindListAdapters(context, views, appWidgetId);
                WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
            } else {
                // No new request is sent here for a key already in pendingAddressKeys; the refresh
                // action in onReceive removes the key, so a manual refresh can request again.
                if (!WidgetStorage.pendingAddressKeys.contains(addressKey)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        willUpdateWeatherData = true;
                        requestWidgetRefresh(context, targetAddress);
                    }
                }
                // Without weather the header shows placeholders, and the lists are not bound.
                views.setTextViewText(R.id.tv_widget_address_name, "--");
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_widget_temperature, "");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
                WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
            }
            // All five intents are broadcasts back to this provider. Three go on buttons; the two
            // list templates combine with each row's fill-in intent.
            PendingIntent pendingNext = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_NEXT");
            PendingIntent pendingPrevious = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_REFRESH");
            PendingIntent pendingItemClickHourly = createActionIntent(context, appWidgetId, "com.weather.with.background.widget.WIDGET_HOURLY_NEXT");
            PendingIntent pendingItemClickDaily = createActionIntent(context, appWidgetId, "com.weather.with.background.widget.WIDGET_DAILY_NEXT");
            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
            views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingItemClickHourly);
            views.setPendingIntentTemplate(R.id.widget_daily_list, pendingItemClickDaily);
            // With one address or none, the arrows are hidden.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            if (WidgetStorage.isWidgetRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // A request started in this update shows the spinner at once, whatever the stored
            // refreshing state says.
            if (willUpdateWeatherData) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent openApplication = new Intent(context, SettingActivity.class);
            // Setting the action to the widget id makes each widget's intent distinct. With the
            // shared requestCode 0 and FLAG_UPDATE_CURRENT, equal intents would share one
            // PendingIntent and overwrite each other's location extra.
            openApplication.setAction(String.valueOf(appWidgetId));
            openApplication.putExtra("KEY_LOCATION_WIDGET", targetAddress.getFormatted_address());
            openApplication.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openApplication, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }
        // Pushes the full layout or the empty one, whichever was built.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Both preferences are strings parsed as booleans; a missing value or anything other than
     * "true" (case-insensitive) selects 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Shows the device date and time, and a tap opens SettingActivity carrying the widget id both
     * as the action and as an extra.
     */
    public RemoteViews createEmptyView(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormat(context)));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent addLocationIntent = new Intent(context, SettingActivity.class);
        addLocationIntent.setAction(String.valueOf(appWidgetId));
        addLocationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addLocationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingAddLocation = PendingIntent.getActivity(context, 0, addLocationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingAddLocation);
        return views;
    }

    /**
     * The action name goes into the extra that onReceive reads. The intent action appends the
     * widget id, so widget 42's next button gets
     * "com.weather.with.background.widgetWIDGET_NEXT42". That gives each widget and action its own
     * PendingIntent despite the shared requestCode 0.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.with.background.widgetWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used both for stale or missing data and for the manual refresh; the Address itself travels
     * as the "ADDRESS_ENTITY" extra.
     */
    public void requestWidgetRefresh(Context context, Address address) {
        Intent sendIntent = new Intent(context, WidgetService.class);
        sendIntent.putExtra("com.weather.with.background.widgetWIDGET_REFRESH", "com.weather.with.background.widgetWIDGET_REFRESH");
        sendIntent.putExtra("ADDRESS_ENTITY", address);
        context.startService(sendIntent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void bindListAdapters(Context context, RemoteViews views, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetHourlyService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI into its data makes intents for different widget ids
        // unequal, so the system binds a separate factory for each widget instead of reusing one.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_hourly_list, serviceIntent);
        views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Any failure to start WidgetService is swallowed, so enabling the widget never throws.
        try {
            Intent sendIntent = new Intent(context, WidgetService.class);
            context.startService(sendIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // The shared widget state is cleared first; the service is stopped only if it is
            // running.
            WidgetStorage.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent sendIntent = new Intent(context, WidgetService.class);
                context.stopService(sendIntent);
            }
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Counted once per onUpdate and used to show or hide the arrows. The per-widget try lets
        // the other widgets still update when one of them throws.
        addressCount = ApplicationModules.getAddressList(context).size();
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and onDisabled;
        // the action extra is handled after that.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            // Keeps -1 when the broadcast carries no widget id.
            int appWidgetId = -1;
            String action = "";
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.weather.with.background.widgetWIDGET_ACTION")) {
                action = bundle.getString("com.weather.with.background.widgetWIDGET_ACTION", "");
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (addressManager == null) {
                    addressManager = new WidgetNavigator();
                }
                if (action.equals("com.weather.with.background.widgetWIDGET_NEXT")) {
                    addressManager.showNextAddress(context, appWidgetId);
                }
                if (action.equals("com.weather.with.background.widgetWIDGET_PREVIOUS")) {
                    addressManager.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("com.weather.with.background.widgetWIDGET_REFRESH")) {
                    // The widget's stored key, such as "21.03,105.85", is resolved back to a saved
                    // Address through findAddress.
                    String addressKey = WidgetStorage.getWidgetAddressId(context, appWidgetId);
                    // Clearing the key lets updateWidget request missing data again for this
                    // address.
                    if (WidgetStorage.pendingAddressKeys.contains(addressKey)) {
                        WidgetStorage.pendingAddressKeys.remove(addressKey);
                    }
                    Address selectedAddress = findAddress(context, addressKey);
                    if (selectedAddress != null) {
                        // When offline, the tap changes nothing beyond clearing the pending key.
                        if (UtilsLib.isNetworkConnect(context)) {
                            WidgetStorage.setWidgetAddress(appWidgetId, addressKey);
                            WeatherUtils.updateWidgets(context);
                            requestWidgetRefresh(context, selectedAddress);
                        }
                    }
                }
                if (action.equals("com.weather.with.background.widget.WIDGET_HOURLY_NEXT")) {
                    // Row tap on the hourly list: the id is queued in hourlyNextPageIds before
                    // notifying.
                    WidgetStorage.hourlyNextPageIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
                if (action.equals("com.weather.with.background.widget.WIDGET_DAILY_NEXT")) {
                    // Consumed by WidgetDailyFactory.onDataSetChanged, which moves forward one
                    // page and removes the id.
                    WidgetStorage.dailyNextPageIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
            }
        }
    }

    /**
     * Finds the stored address whose coordinates match a "lat,lng" key.
     */
    public Address findAddress(Context context, String addressKey) {
        // Example: "21.03,105.85" splits into 21.03 and 105.85, matched with exact == on doubles,
        // so the key must come from the same stored values. A malformed key or one missing the
        // second part is caught and returns null. An entry without geometry is skipped by the
        // inner catch.
        Address result = null;
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] locationValues = addressKey.split("\\,");
            double lat = Double.parseDouble(locationValues[0]);
            double lng = Double.parseDouble(locationValues[1]);
            for (int i = 0; i < addressList.size(); i ++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat
                            && addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        result = addressList.get(i);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }
}
