/*
 * Keeps an ongoing notification that shows the current temperature for one address, running on the
 * IntentService worker thread each time the service is started. refreshWeather picks the address
 * and shows any cached forecast through showNotification. When that copy is older than 15 minutes
 * and the device is online, it asks WeatherNetwork for fresh data, which onNetworkSuccess shows
 * and saves. The fields addressText, weatherEntity and address are shared between these steps, so
 * refreshWeather has to run before showNotification or onNetworkSuccess read them.
 */
package com.weather.with.background.widget.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.Currently;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.WeatherNetwork;

import java.lang.reflect.Type;

/**
 * Only use notification temperature
 */
public class NotificationService extends IntentService implements Response.ErrorListener, NetworkListener {
    private String addressText;
    private WeatherEntity weatherEntity;
    private Address address = new Address();

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every start intent triggers the same refresh; its extras are not read.
        refreshWeather();
    }

    /**
     * Refresh weatherEntity data to add database for use offline.
     */
    public void refreshWeather() {
        // With current location on, the address saved under KEY_OBJECT_ADDRESS is used, otherwise
        // the first saved address; with neither, the address stays null.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() > 0) {
            address = Preference.getAddressList(this).get(0);
        }

        if (address == null) {
            // Removes the notification under id 1122, the same id showNotification posts with.
            NotificationManagerCompat.from(this).cancel(1122);
        }

        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null)
            return;

        addressText = address.getFormatted_address();
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();

        weatherEntity = ApplicationModules.getInstance().getWeatherData(NotificationService.this, lat, lng);

        // A cached forecast is shown at once even when stale, so the notification shows the old
        // values while a newer copy is requested.
        if (weatherEntity != null) {
            // display notification
            showNotification();

            // check time refresh (15 minutes)
            boolean isCacheFresh = System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L;
            // isCacheFresh is true when the data is younger than 15 minutes, so no request is
            // sent.
            if (isCacheFresh) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }
        }

        // With no cache or a stale one and no network, nothing more happens and any earlier
        // notification stays.
        if (WeatherUtils.isNetworkConnected(this)) {
            // The result comes back through onNetworkSuccess. Errors are ignored, so the cached
            // notification stays as it is.
            new WeatherNetwork(RequestType.NOTIFI_TEMP_WEATHER, this).requestWeather(lat, lng, -1L);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // A false or missing ongoing setting removes the notification instead of posting one.
        boolean ongoingEnabled = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!ongoingEnabled) {
            NotificationManagerCompat.from(this).cancel(1122);

        } else if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();
            int temperature;
            String temperatureNotification;
            boolean useFahrenheit;

            // The unit setting is stored as a string; only "true" in any letter case selects
            // Fahrenheit, so a missing value means Celsius.
            useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (useFahrenheit) {
                // The model's temperature is used as Fahrenheit directly and is converted for
                // Celsius, then rounded, so 72.6 becomes 73.
                temperature = (int) Math.round(currently.getTemperature());
                temperatureNotification = temperature + "\u00B0F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
                // negative temperatures map to a separate icon level range
                if (-130 <= temperature && temperature <= -1)
                    temperature = 140 - temperature;
            } else {
                temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                temperatureNotification = temperature + "\u00B0C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
                if (-60 <= temperature && temperature <= -1)
                    temperature = 60 - temperature;
            }

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

            Notification.Builder notificationBuilder = new Notification.Builder(this);
            // The adjusted temperature is passed as the icon level. Fahrenheit -5 becomes 140 -
            // (-5) = 145, so -1 to -130 use levels 141 to 270; Celsius -3 becomes 63, so -1 to -60
            // use 61 to 120. Zero and positive values pass unchanged.
            if (useFahrenheit)
                notificationBuilder.setSmallIcon(R.drawable.temp_image_f, temperature);
            else
                notificationBuilder.setSmallIcon(R.drawable.temp_image_c, temperature);

            notificationBuilder.setAutoCancel(true);

            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setContent(remoteViews);
            notificationBuilder.setOngoing(true);

            // The time shown is when the notification was built, in 24-hour form such as 14:05
            // unless the 12-hour setting gives 02:05 PM.
            String format = "HH:mm";
            String timeNow = UtilsLib.getDateTime(System.currentTimeMillis(), format);
            if (is12HourFormat()) {
                format = "hh:mm a";
                timeNow = UtilsLib.getDateTime(System.currentTimeMillis(), format);
            }
            remoteViews.setTextViewText(R.id.tv_temperature_second, temperatureNotification);
            remoteViews.setTextViewText(R.id.tv_address_second, addressText);
            // The same weather icon fills both image views.
            remoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));
            remoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));
            remoteViews.setTextViewText(R.id.tv_time_system, timeNow);

            Notification notification = notificationBuilder.build();

            // FLAG_NO_CLEAR is added to the flags the builder set.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1122, notification);
        }
    }

    /**
     * Like the unit setting, this is a stored string, and only "true" counts.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }


    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String appendParam) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // The notification is refreshed before the data is saved. If parsing fails,
            // weatherEntity is null and showNotification posts nothing, though it still cancels
            // when the ongoing setting is off.
            weatherEntity = WeatherUtils.parseWeather(response);
            showNotification();
            // add weatherEntity in here

            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Geometry and location were checked in refreshWeather before the request was
                    // sent.
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    ApplicationModules.getInstance().saveWeatherData(NotificationService.this, lat, lng, weatherEntity);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onNetworkError(RequestType requestType, int error, String appendParam) {
    }
}
