/*
 * Draws the home-screen weather widget and handles its buttons. onUpdate loads the number of saved
 * places and the time and unit preferences into fields, then calls updateWidget for each widget
 * id. updateWidget asks WidgetNavigator which place the widget shows and fills the layout from
 * cached weather. It starts WidgetService when data is missing or older than 30 minutes. The next,
 * previous and refresh buttons send broadcasts back to this provider. onReceive routes them either
 * to the navigator or to a refresh that marks the widget in WidgetStorage, so the redraw shows the
 * spinning icon.
 */
package com.weather.with.background.widget.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
    private String timeFormat = "12h";
    private String temperatureUnit = "C";
    private WidgetNavigator navigator;

    /**
     * addressCount, timeFormat and temperatureUnit are filled only by onUpdate, through
     * loadPreferences for the two strings; before that they hold 0, "12h" and "C".
     */
    private int addressCount = 0;

    /**
     * Rebuilds the whole RemoteViews on every call, so every text, image, visibility and click
     * handler the layout needs is set again here.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null)
            navigator = new WidgetNavigator();

        // A widget with no stored entry yields -1, which selectAddress clamps to the first place
        // and saves.
        int addressPosition = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPosition, appWidgetId);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            // A null address means the list is empty, so the empty layout replaces the one just
            // created.
            widgetView = buildEmptyWidget(context, appWidgetId);
        } else {

            // The current-location entry has no coordinates until they are found: key "" and no
            // data, so the refresh below asks WidgetService to find them.
            String addressId = WidgetNavigator.getAddressKey(address);
            WeatherEntity weather = address.getGeometry() == null ? null : navigator.getWeatherData(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            Calendar currentCalendar = Calendar.getInstance();
            // Formats as day name, day and month name in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMM");
            String formattedDate = sdf.format(currentCalendar.getTime());


            // Uses device-clock time as a default; when weather is present it is replaced below
            // with the place's own time.
            widgetView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            widgetView.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                widgetView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                widgetView.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            widgetView.setTextViewText(R.id.tv_widget_hour_type, "");

            widgetView.setTextViewText(R.id.tv_widget_date, formattedDate);
            widgetView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            widgetView.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);


            // Set when a refresh is started because no weather data is cached yet
            boolean refreshStarted = false;
            if (weather != null) {
                int gmtOffsetMillis = 0;
                try {
                    // The offset is hours from GMT held as text and may be fractional: "5.5" gives
                    // 5.5 × 3,600,000 = 19,800,000 ms. A null or unparsable value is logged and
                    // leaves the offset at 0.
                    gmtOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                widgetView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffsetMillis, "HH:mm"));
                widgetView.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    widgetView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffsetMillis, "hh:mm"));
                    widgetView.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(gmtOffsetMillis, "a"));
                }

                widgetView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());


                widgetView.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                widgetView.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon()));
                widgetView.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));
                // In the else branch the data values are shown unchanged under an "F" label. The
                // Celsius branch therefore rounds the raw value, passes it to
                // WeatherUtils.fahrenheitToCelsius and rounds again. Max and min come from the
                // first daily entry, so an empty daily list throws out of updateWidget.
                if (this.temperatureUnit.equals("C")) {
                    widgetView.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf((Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))))));
                    widgetView.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf((Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))))));
                    widgetView.setTextViewText(R.id.tv_widget_temperature, String.valueOf((Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))))));
                    widgetView.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    widgetView.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf((Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    widgetView.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf((Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                    widgetView.setTextViewText(R.id.tv_widget_temperature, String.valueOf((Math.round(weather.getCurrently().getTemperature()))));
                    widgetView.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }


                // Clears any bitmap previously set on iv_background_widget.
                widgetView.setImageViewBitmap(R.id.iv_background_widget, null);


                StringBuilder chanceRain = new StringBuilder();
                // Builds text of the form "(type) NN%".
                chanceRain.append("(" + WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType()) + ")");

                try {
                    // The probability is a fraction held as a string. "0.357" shows 35 because the
                    // int cast truncates; null counts as "0", and unparsable text writes 0.
                    chanceRain.append(" " + (int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    chanceRain.append(" 0");
                }
                chanceRain.append("%");

                widgetView.setTextViewText(R.id.tv_widget_chance_of_rain, chanceRain.toString());

                // A humidity of 0.62 becomes 62.0 and rounds to "62%".
                widgetView.setTextViewText(R.id.tv_widget_humidity, Math.round(weather.getCurrently().getHumidity() * 100.0) + "%");


                // Refresh data older than 30 minutes
                if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                    startRefreshService(context, address);
                }
            } else {
                // Another refresh is not started while this location key is already listed as
                // pending. refreshStarted is set only when this call launched one.
                if (!WidgetStorage.pendingAddressKeys.contains(addressId)) {
                    startRefreshService(context, address);
                    refreshStarted = true;
                }
                // Shows placeholders while there is no data; the temperature and its unit label
                // are left blank.
                widgetView.setTextViewText(R.id.tv_widget_address_name, "--");
                widgetView.setTextViewText(R.id.tv_widget_summary, "--");
                widgetView.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                widgetView.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
                widgetView.setTextViewText(R.id.tv_widget_temperature, "");
                widgetView.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Each of these broadcasts returns to onReceive carrying the widget id and the bare
            // action name in its extras.
            PendingIntent nextButtonPressed = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_NEXT");
            PendingIntent prevButtonPressed = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_PREVIOUS");
            PendingIntent refreshButtonPressed = createActionIntent(context, appWidgetId, "com.weather.with.background.widgetWIDGET_REFRESH");

            widgetView.setOnClickPendingIntent(R.id.iv_next_widget, nextButtonPressed);
            widgetView.setOnClickPendingIntent(R.id.iv_previous_widget, prevButtonPressed);
            widgetView.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshButtonPressed);

            // Hides the arrows when there are 0 or 1 places, since wrapping would land on the same
            // place.
            if (addressCount <= 1) {
                widgetView.setViewVisibility(R.id.iv_next_widget, View.GONE);
                widgetView.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                widgetView.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                widgetView.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            DebugLog.loge("isWidgetRefreshing: " + WidgetStorage.isWidgetRefreshing(appWidgetId));

            // WidgetStorage reports refreshing while it holds a non-empty in-memory key for this
            // widget, as set by the refresh button. The mark is not persisted, so a new process
            // shows the normal icon.
            if (WidgetStorage.isWidgetRefreshing(appWidgetId)) {
                widgetView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                widgetView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                widgetView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                widgetView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // A refresh started at the no-data branch records nothing in WidgetStorage for this
            // widget, so the spinner is forced here for this draw.
            if (refreshStarted) {
                widgetView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                widgetView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }


            Intent intent = new Intent(context, SettingActivity.class);
            // Setting the action to the widget id makes each widget's intent distinct under
            // Intent.filterEquals. With the shared request code 0 and FLAG_UPDATE_CURRENT, one
            // widget's PendingIntent then does not overwrite another's extras.
            intent.setAction(String.valueOf(appWidgetId));
            // The filled widget passes the place name to SettingActivity; the empty one passes the
            // widget id instead.
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            widgetView.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }

        // Pushes the view for both the filled and the empty layout.
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    public void loadPreferences(Context context) {
        // Preferences are stored as strings. Boolean.parseBoolean is true only for "true" in any
        // letter case, so a missing value gives 24h and Celsius.
        String isUse12HFormat = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        if (Boolean.parseBoolean(isUse12HFormat)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        String isCheckFahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(isCheckFahrenheit)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Used when there are no places; tapping it opens SettingActivity with the widget id. The
     * clock follows timeFormat as last set by loadPreferences.
     */
    public RemoteViews buildEmptyWidget(Context context, int appWidgetId) {

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        widgetView.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, dd MMMM"));
        widgetView.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            widgetView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            widgetView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }


        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return widgetView;
    }


    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Targets this provider's own class, so the broadcast comes back to onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.with.background.widgetWIDGET_ACTION", action);
        // The action is the name plus the widget id, for example WIDGET_NEXT with 7 appended. Each
        // widget and button therefore gets its own PendingIntent despite request code 0, while the
        // plain name travels in the extra that onReceive reads.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startRefreshService(Context context, Address address) {
        Intent i = new Intent(context, WidgetService.class);
        i.putExtra("com.weather.with.background.widgetWIDGET_REFRESH", "com.weather.with.background.widgetWIDGET_REFRESH");
        // The place is handed to WidgetService as an extra, alongside the refresh marker.
        i.putExtra("ADDRESS_ENTITY", address);
        context.startService(i);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Starts WidgetService with no extras when the widget is enabled; any exception is
        // swallowed so enabling still completes.
        try {
            Intent intent = new Intent(context, WidgetService.class);
            context.startService(intent);
        } catch (Exception ex) {
        }
    }


    @Override
    public void onDisabled(Context context) {
        try {
            // Clears the stored per-widget JSON and in-memory marks before stopping the service,
            // if it is running.
            WidgetStorage.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent i = new Intent(context, WidgetService.class);
                context.stopService(i);
            }
        } catch (Exception ex) {

        }
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Read once per broadcast and shared by every widget drawn in the loop below.
        addressCount = ApplicationModules.getAddressList(context).size();
        loadPreferences(context);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // A failure on one widget does not stop the others from being drawn.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and onDisabled
        // first; the code below handles only the button broadcasts.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null)
            return;


        // Stays -1 when the broadcast carries no widget id.
        int appWidgetId = -1;
        String action = "";

        Bundle extras = intent.getExtras();


        if (extras.containsKey("com.weather.with.background.widgetWIDGET_ACTION")) {
            action = extras.getString("com.weather.with.background.widgetWIDGET_ACTION", "");
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Broadcasts without the action extra end here.
        if (action.isEmpty())
            return;

        DebugLog.loge("[" + appWidgetId + "]: " + action);
        if (navigator == null)
            navigator = new WidgetNavigator();

        if (action.equals("com.weather.with.background.widgetWIDGET_NEXT")) {
            navigator.showNextAddress(context, appWidgetId);
        }


        if (action.equals("com.weather.with.background.widgetWIDGET_PREVIOUS")) {
            navigator.showPreviousAddress(context, appWidgetId);
        }


        if (action.equals("com.weather.with.background.widgetWIDGET_REFRESH")) {
            // Refresh button path: reads the key that selectAddress saved at the last draw from
            // persistent storage.
            String addressId = WidgetStorage.getWidgetAddressId(context, appWidgetId);

            if (WidgetStorage.pendingAddressKeys.contains(addressId)) {
                // Dropping the key from the pending list lets a later draw without data start its
                // own refresh again.
                WidgetStorage.pendingAddressKeys.remove(addressId);
            }
            // Marks the widget as refreshing before the redraw so it shows the spinner. For the
            // current-location entry the key is "" and the mark stays off.
            WidgetStorage.setWidgetAddress(appWidgetId, addressId);
            WeatherUtils.updateWidgets(context);

            // For key "" parsing fails and null comes back, so no service is started here for the
            // current-location entry.
            Address address = findAddressByLocation(context, addressId);
            if (address != null) {
                startRefreshService(context, address);
            }
        }
    }


    /**
     * Expects the key as two numbers separated by a comma, and returns the first place whose
     * coordinates equal them exactly, so the key text must parse back to the same doubles. Places
     * without geometry throw and are skipped; a malformed key is logged and gives null.
     */
    public Address findAddressByLocation(Context context, String addressKey) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] latLng = addressKey.split("\\,");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat && addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addressList.get(i);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return null;
    }


}
