/*
 * Keeps weather widgets updated from a started Android service. onCreate arms a 30-minute
 * self-repeating handler message and a per-minute time-tick receiver, and both only redraw
 * widgets. A manual refresh intent passes an Address to loadAddressWeather, which clears the
 * widget slot, asks for the device location, or fetches weather unless the cache is under 30
 * minutes old. The network callbacks store parsed weather under the address key, update
 * WidgetStorage.pendingAddressKeys and redraw. An IP-based location result becomes a current
 * Address that goes back into loadAddressWeather.
 */
package com.weather.with.background.widget.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.PermissionHelper;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.LocationNetwork;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.models.location.Location;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.LocationRequest2;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.WeatherNetwork;
import com.weather.with.background.widget.widgets.WidgetStorage;

public class WidgetService extends Service implements Handler.Callback, NetworkListener {
    private WeatherNetwork weatherRequester;
    private LocationRequest2 locationHelper;
    private Context serviceContext;
    private Handler handler;
    /**
     * This is a final int set from a literal, so it can be the case label in handleMessage.
     * Removing messages by it keeps at most one refresh queued.
     */
    private final int refreshMessageId = 22;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        locationHelper = new LocationRequest2(this);
        weatherRequester = new WeatherNetwork(this);
        // 30 * 60 * 1000 = 1,800,000 ms, the same span as the staleness limit in
        // loadAddressWeather.
        scheduleRefresh(30 * 60 * 1000);    //30 minutes between each forecast refresh;
        try {
            // Time-tick broadcasts reach only receivers registered at runtime. If registration
            // fails, the error is swallowed and the service runs without per-minute redraws.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Manual refresh request carrying the address to update
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                // A missing or mistyped "ADDRESS_ENTITY" extra makes the log line throw. That
                // exception is caught and logged, so nothing is loaded.
                if (bundle.containsKey("com.weather.with.background.widgetWIDGET_REFRESH")) {
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    loadAddressWeather(address);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // Pending refreshes are removed before teardown. The unregister call has its own try
        // because registration in onCreate may have failed.
        cancelRefresh();
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void loadAddressWeather(Address address) {
        // When offline or given null, it returns at once and widgets keep their current state.
        if (!UtilsLib.isNetworkConnect(serviceContext) || address == null)
            return;

        DebugLog.logd("address_id: " + address.getFormatted_address());

        // With no saved address, the slot for these coordinates is cleared and widgets are redrawn
        // without any fetch. A missing geometry throws here, and the error is only printed.
        if (!WeatherUtils.hasSavedAddress(serviceContext)) {
            try {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                WidgetStorage.clearWidgetAddress(WeatherUtils.buildLocationKey(lat, lng));
                WeatherUtils.updateWidgets(serviceContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (address.isCurrentAddress && address.getGeometry() == null) {
            locationHelper.requestLocation(serviceContext);
            if (PermissionHelper.getInstance().hasLocationPermission(serviceContext)) {
                Intent intent = new Intent(serviceContext, LocationService.class);
                serviceContext.startService(intent);
            }
        } else {
            // This branch reads the geometry without a null check, so any address reaching it must
            // carry coordinates.
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();
            WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(serviceContext, lat, lng);
            // Both coordinates must be non-zero, so (0.0, 51.5) requests nothing and does not
            // redraw.
            if (lat != 0f && lng != 0f) {
                // Request again when there is no cached data or it is older than 30 minutes
                if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    // Two requests go out: one by the key string "lat,lng", such as "48.85,2.35",
                    // and one by the raw coordinates.
                    weatherRequester.requestWeatherByKey(lat + "," + lng);
                    weatherRequester.requestWeather(lat, lng, 0);
                } else {
                    // Cache hit example: data updated 10 minutes ago gives 600,000 < 1,800,000, so
                    // there is no network call. After 3 s the slot is cleared and widgets are
                    // redrawn. The Handler binds to the calling thread's Looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WidgetStorage.clearWidgetAddress(WeatherUtils.buildLocationKey(lat, lng));
                            WeatherUtils.updateWidgets(serviceContext);
                        }
                    }, 3000);
                }
            }
        }
    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String addressKey) {
        // An unparseable weather response does nothing, not even a redraw.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Only the cache write needs a key. The slot clearing and the delayed redraw run
                // with whatever key arrived, null included.
                if (addressKey != null) {
                    ApplicationModules.getInstance().saveWeatherData(serviceContext, addressKey, weatherEntity);
                }
                WidgetStorage.clearWidgetAddress(addressKey);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(serviceContext);
                    }
                }, 1000);
                // A success for a key removes it from the pending set that onNetworkError fills.
                if (WidgetStorage.pendingAddressKeys.contains(addressKey)) {
                    WidgetStorage.pendingAddressKeys.remove(addressKey);
                }
            }
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            LocationNetwork locationNetwork = parseLocation(response);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", serviceContext);
            } catch (Exception e) {
                address.setFormatted_address(serviceContext.getString(R.string.txt_current_location));
            }
            WeatherUtils.updateWidgets(serviceContext);
            loadAddressWeather(address);
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork. Any exception, such as
     * malformed JSON, is printed and yields null.
     */
    private LocationNetwork parseLocation(String response) {
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(response, JsonObject.class);
            locationNetwork = gson.fromJson(object, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetwork;
    }

    @Override
    public void onNetworkError(RequestType requestType, int errorCode, String addressKey) {
        // Only weather failures are handled. A key joins the pending set only when nothing is
        // cached for it, and widgets are redrawn either way.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (ApplicationModules.getInstance().getWeatherData(serviceContext, addressKey) == null) {
                WidgetStorage.pendingAddressKeys.add(addressKey);
            }
            WidgetStorage.clearWidgetAddress(addressKey);
            WeatherUtils.updateWidgets(serviceContext);
        }

    }

    /**
     * The Handler is created lazily on the calling thread, with this service as its callback.
     * Removing the earlier message first means repeated calls reset the delay instead of stacking
     * refreshes.
     */
    public void scheduleRefresh(long millis) {
        if (handler == null)
            handler = new Handler(this);
        handler.removeMessages(refreshMessageId);
        Message msg = new Message();
        msg.what = refreshMessageId;
        handler.sendMessageDelayed(msg, millis);
    }

    public void cancelRefresh() {
        if (handler != null)
            handler.removeMessages(refreshMessageId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each refresh redraws and re-arms itself, so the loop runs until cancelRefresh. Returning
        // false also lets the plain Handler's own empty handleMessage run.
        switch (msg.what) {
            case refreshMessageId:
                //refresh all available;
                WeatherUtils.updateWidgets(serviceContext);
                if (serviceContext != null) {
                    scheduleRefresh(30 * 60 * 1000);    //30 minutes between each forecast refresh;
                }
                break;
        }
        return false;
    }

    /**
     * Fires each minute while registered and only redraws widgets. It never fetches weather.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logd("Refresh clock");
            WeatherUtils.updateWidgets(serviceContext);
        }
    };
}
