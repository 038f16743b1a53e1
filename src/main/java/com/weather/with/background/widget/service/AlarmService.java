/*
 * Raises a weather notification for the hour carried in each alarm intent, at most once per date
 * and hour. onHandleIntent checks the time window and a stored flag, then fetchWeather picks a
 * saved address, shows cached weather at once through showNotification, and, when the cache is
 * older than 15 minutes and a connection exists, requests fresh data. The reply comes back in
 * onNetworkSuccess, which shows the notification again and saves the data. The fields address,
 * weatherData and title carry state between these steps, so fetchWeather must set them before the
 * notification is built.
 */
package com.weather.with.background.widget.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.Currently;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.WeatherNetwork;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;

import java.lang.reflect.Type;

/**
 * Builds the daily weather notification. Each intent carries the scheduled hour in "HOUR_OF_DAY",
 * and at most one notification is raised per date and hour. A network refresh, if one is needed,
 * finishes in onNetworkSuccess.
 */
public class AlarmService extends IntentService implements Response.ErrorListener, NetworkListener {
    /**
     * Replaced on every fetchWeather run, so onNetworkSuccess saves data under the address chosen
     * in that run.
     */
    private Address address = new Address();
    /**
     * Written by fetchWeather from the cache and by onNetworkSuccess from the reply;
     * showNotification reads it and does nothing while it is null.
     */
    private WeatherEntity weatherData;
    /**
     * Formatted address of the chosen location, used as the notification title.
     */
    private String title;

    public AlarmService() {
        // The name labels the worker thread that runs onHandleIntent.
        super("com.weather.with.background.widget.service.AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.loge("AlarmService - onHandleIntent");
        // Intents without the "HOUR_OF_DAY" extra are ignored, so only the scheduled alarm
        // triggers work.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");

            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
            // Key for once-per-hour delivery: the formatted date, a space and the scheduled hour,
            // so hour 7 and hour 19 on one day give different flags.
            String flag = date + " " + hour;

            DebugLog.loge("CurrentDate: " + date);
            DebugLog.loge("flag: " + flag);
            DebugLog.loge("old flag: " + SharedPreference.getString(this, "com.weather.with.background.widget.DAILY_NOTIFICATION_FLAG", ""));

            // Notify at most once per day and hour, within the first minutes of the scheduled hour
            if (hour == currentHour && currentMinutes <= 5) {
                // The flag is stored before fetching, so a second intent in the same hour is
                // skipped even if this fetch ends with no notification.
                if (!SharedPreference.getString(this, "com.weather.with.background.widget.DAILY_NOTIFICATION_FLAG", "").equals(flag)) {
                    SharedPreference.setString(this, "com.weather.with.background.widget.DAILY_NOTIFICATION_FLAG", flag);
                    fetchWeather();
                }
            }
        }
    }

    private void showNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();

            // Celsius is the default: the stored temperature goes through
            // WeatherUtils.fahrenheitToCelsius and is rounded. Boolean.parseBoolean yields true
            // only for the text "true" in any case, so a missing or other preference value keeps
            // Celsius.
            String text = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                text = Math.round(currently.getTemperature()) + "\u00B0F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }
            int iconRes = WeatherUtils.getWeatherIcon(currently.getIcon());

            Notification notification;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Below Jelly Bean the support builder is used; newer releases use the platform
            // builder with the same settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = new NotificationCompat.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(iconRes)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(iconRes)
                        .build();
            }
            // Plain assignment replaces any flags the builder set, leaving only auto-cancel so a
            // tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Id 1100 is shared with the cancel in fetchWeather; each notify replaces the previous
            // weather notification instead of adding one.
            notificationManager.notify(1100, notification);
        }
    }

    private void fetchWeather() {
        // With current location on, the address saved by LocationService under
        // "KEY_OBJECT_ADDRESS" is used; otherwise the first entry of the saved address list is
        // used.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();

        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }
        if (address == null) {
            // With no usable address any earlier weather notification is removed rather than left
            // showing old data.
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address without geometry or location gets neither a cancel nor a notification.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            title = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            weatherData = ApplicationModules.getInstance().getWeatherData(this, lat, lng);
            // Shown before the age check, so stale cached data appears at once and is replaced
            // under the same id if the network reply arrives.
            showNotification();
            // Cached data younger than 15 minutes is used as is
            if (weatherData != null && (System.currentTimeMillis() - weatherData.getUpdatedTime()) < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            if (WeatherUtils.isNetworkConnected(this)) {
                // Offline, the cached notification, if any, is the final result.
                WeatherNetwork weatherNetwork = new WeatherNetwork(RequestType.NOTIFI_WEATHER, this);
                // The reply arrives in onNetworkSuccess as NOTIFI_WEATHER.
                weatherNetwork.requestWeather(lat, lng, 0L);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String tag) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // A reply that fails to parse leaves weatherData null, so showNotification does
            // nothing and nothing is saved.
            weatherData = WeatherUtils.parseWeather(response);

            showNotification();
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    // Geometry is non-null here because the request is made only after
                    // fetchWeather checks it.
                    String latitude = String.valueOf(address.getGeometry().getLocation().getLat());
                    String longitude = String.valueOf(address.getGeometry().getLocation().getLng());

                    // Saved with a fresh timestamp, so the next run within 15 minutes uses this
                    // data without a request.
                    ApplicationModules.getInstance().saveWeatherData(this, latitude, longitude, weatherData);
                }
            }
        }
    }

    @Override
    public void onNetworkError(RequestType requestType, int code, String errorMessage) {

    }
}
