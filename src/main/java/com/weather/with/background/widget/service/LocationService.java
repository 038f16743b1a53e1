/*
 * Keeps the device's current address up to date for widgets and notifications. A Play Services
 * client is connected on each start command and asks the fused provider for one high-accuracy fix.
 * Each fix is stored in lastLocation and passed to FetchAddressIntentService, and
 * AddressResultReceiver handles its answer. A usable answer is saved as an Address under
 * "KEY_OBJECT_ADDRESS", announced with the "location.service" broadcast, and followed by a widget
 * and notification refresh. An empty or failed answer falls back to an AddressRequest whose reply
 * arrives in onNetworkSuccess or onNetworkError. GPS provider changes reconnect for a new fix or
 * repeat the lookup for the last one.
 */
package com.weather.with.background.widget.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.weather.with.background.widget.utils.PlaceRepository;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.GeoPlace;
import com.weather.with.background.widget.models.address.AddressLocation;
import com.weather.with.background.widget.models.address.Components;
import com.weather.with.background.widget.models.address.CurrentLocation;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.network.UrlBuilder;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.AddressRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, LocationSource.OnLocationChangedListener,
        NetworkListener {
    /**
     * Stays null when Play Services is unavailable; connectApi tries to build it again each time.
     */
    private GoogleApiClient apiClient;
    /**
     * Set in onCreate; isGpsEnabled and onConnected read it.
     */
    private Context context;

    /**
     * Latest fix; null until the first one arrives. Both result paths attach its coordinates to
     * the saved address instead of coordinates from the lookup.
     */
    protected Location lastLocation;
    /**
     * Built with a Handler on the thread that runs onCreate, the main thread, so onReceiveResult
     * runs there.
     */
    private AddressResultReceiver addressReceiver;

    /**
     * True while a lookup is pending. fetchAddress sets it and onReceiveResult clears it; if the
     * client reconnects first, onConnected starts the lookup again.
     */
    protected boolean fetchingAddress = false;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        addressReceiver = new AddressResultReceiver(new Handler());

        buildApiClient();
        // Paired with unregisterReceiver in onDestroy; registering twice or unregistering an
        // unregistered receiver would throw.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // GPS turned on leads to a reconnect and a fresh fix; GPS turned off repeats the
            // lookup for the last known fix.
            if (isGpsEnabled()) {
                connectApi();
            } else {
                refreshAddress();
            }
        }
    };

    protected synchronized void buildApiClient() {
        try {
            // Only built when the availability check returns SUCCESS; an exception sends the
            // location broadcast so listeners do not wait on a client that never connects.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.weather.with.background.widget.location.service"));
        }
    }

    private void connectApi() {
        // Disconnecting first forces a new connection, so onConnected runs again and requests
        // another fix.
        disconnectApi();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectApi() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command triggers a new fix; the return value is the default from Service.
        connectApi();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing to do here
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectApi();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (null != context) {
            try {
                if (hasLocationPermission(context)) {
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(10 * 1000); // 10 sec - Set the desired interval for active location updates, in milliseconds.
                    locationRequest.setFastestInterval(1000); // 1 sec - Explicitly set the fastest interval for location updates, in milliseconds
                    // A single update is requested, so onLocationChanged fires at most once per
                    // connection; the 10 s and 1 s intervals only bound how soon it comes.
                    locationRequest.setNumUpdates(1);

                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }

                // Runs even without permission, so a pending lookup is retried with the previous
                // fix.
                if (fetchingAddress) {
                    fetchAddress();
                }
            } catch (Exception e) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        boolean hasAccessFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasAccessCoarseLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Returns true only when both the fine and the coarse permission are granted; either one
        // missing blocks updates.
        return hasAccessFineLocation && hasAccessCoarseLocation;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once, which leads to onConnected and a new fix request.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectApi();
        // The broadcast lets listeners refresh from the saved address even though no new fix will
        // come.
        sendBroadcast(new Intent("com.weather.with.background.widget.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Stored before the lookup because the receiver and the network reply read it back.
            lastLocation = location;
            fetchAddress();
        }
    }

    private void refreshAddress() {
        // Before the first fix there is nothing to look up, so a provider change does nothing.
        if (lastLocation != null) {
            fetchAddress();
        }
    }

    public boolean isGpsEnabled() {
        try {
            return ((LocationManager) context.getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // Any failure reading the provider state counts as GPS off, which leads to
            // refreshAddress.
            return false;
        }
    }

    /**
     * Network fallback, tried only when a connection is available. The outcome arrives in
     * onNetworkSuccess or onNetworkError as ADDRESS_DETAILS; offline, the lookup ends at once with
     * the location broadcast.
     */
    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            if (WeatherUtils.isNetworkConnected(this)) {
                new AddressRequest().request(UrlBuilder.getAddressUrl(latitude, longitude), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            } else {
                sendLocationBroadcast();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley error still ends the lookup with the broadcast so listeners stop waiting.
        sendLocationBroadcast();
    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String tag) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                CurrentLocation location = parseLocation(response);
                // A reply that fails to parse or has no results only sends the broadcast; the
                // saved address stays as it was.
                if (location != null && !location.getResults().isEmpty()) {
                    try {
                        String fullAddressName = location.getResults().get(0).getFormatted_address();
                        String shortAddressName = formatAddress(location.getResults().get(0));

                        if (!WeatherUtils.isFullAddress(context)) {
                            // In short mode the short name replaces the full one, so both the
                            // saved Address and the cached GeoPlace.full_address_name hold the
                            // short text.
                            fullAddressName = shortAddressName;
                        }
                        Address address = new Address();
                        Geometry geometry = new Geometry(new com.weather.with.background.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

                        address.setFormatted_address(fullAddressName);
                        address.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        // Broadcast and refresh happen before the place is cached, so a failure
                        // while caching does not hold back the update.
                        Intent intent = new Intent("com.weather.with.background.widget.location.service");
                        sendBroadcast(intent);
                        updateNotification();

                        DecimalFormat df = new DecimalFormat("#.####");
                        GeoPlace place = new GeoPlace();
                        // Same four-decimal keys as FetchAddressIntentService, so its cache lookup
                        // can later find this place offline.
                        place.latitude = df.format(lastLocation.getLatitude());
                        place.longitude = df.format(lastLocation.getLongitude());
                        place.full_address_name = fullAddressName;
                        place.short_address_name = shortAddressName;

                        PlaceRepository.savePlace(this, place);
                    } catch (Exception e) {

                    }
                } else {
                    sendBroadcast(new Intent("com.weather.with.background.widget.location.service"));
                }
            }
        }
    }

    /**
     * Joins the administrative_area_level_1 and country names in component order. For example,
     * "Bavaria" and "Germany" become "Bavaria, Germany". With no area component the country stands
     * alone.
     */
    private String formatAddress(AddressLocation location) {
        try {
            if (location == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> comps = location.address_components;

            for (int i = 0; i < comps.size(); i++) {
                if (comps.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(comps.get(i).long_name);
                }
                if (comps.get(i).types.contains("country")) {
                    builder.append(builder.length() > 0 ? ", " : "").append(comps.get(i).long_name);
                }
            }
            // With neither component present the result is an empty string.
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // Any failure, such as missing components, falls back to the full formatted address of
            // the result.
            return location.getFormatted_address();
        }
    }

    @Override
    public void onNetworkError(RequestType requestType, int code, String errorMessage) {
        // Errors for other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            sendLocationBroadcast();
        }
    }

    private void sendLocationBroadcast() {
        Intent intent = new Intent("com.weather.with.background.widget.location.service");
        sendBroadcast(intent);
    }

    private CurrentLocation parseLocation(String response) {
        CurrentLocation currentLocation = null;
        try {
            Gson gson = new Gson();
            // Parsed in two steps, text to JsonObject then to CurrentLocation; malformed JSON
            // returns null, which onNetworkSuccess treats as no results.
            JsonObject jsonObj = gson.fromJson(response, JsonObject.class);
            currentLocation = gson.fromJson(jsonObj, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ignored) {
        }
        return currentLocation;
    }

    public void fetchAddress() {
        // Set before starting so a reconnect in between repeats the lookup.
        fetchingAddress = true;
        startFetchService();
    }

    /**
     * Creates an intent, adds the location to the intent, and starts the intent service for
     * fetching an address.
     */
    protected void startFetchService() {
        try {
            // The extra keys must match the ones FetchAddressIntentService reads, or it gets no
            // receiver or location.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.weather.with.background.widget.RECEIVER", addressReceiver);
            // Pass the location to the service so it can use the location object for fetching an address.
            intent.putExtra("com.weather.with.background.widget.LOCATION_DATA_EXTRA", lastLocation);
            // Start the service. If the service isn't already running, it is instantiated and started
            // (creating a process for it if needed); if it is running then it remains running. The
            // service kills itself automatically once all intents are processed.
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * An inner, non-static class, so it can read lastLocation and clear fetchingAddress on the
     * service.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the address found by FetchAddressIntentService.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first so a later reconnect does not start a second lookup for this result.
            fetchingAddress = false;
            String response = resultData.getString("com.weather.with.background.widget.RESULT_DATA_KEY");
            // Without a fix there are no coordinates to save, so the result is dropped and no
            // broadcast is sent.
            if (lastLocation != null) {
                if (resultCode == 0) {
                    // An empty address, such as a short form built from two or fewer lines, counts
                    // as a failure and goes to the network lookup.
                    if (response != null && !response.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(response);
                        address.setGeometry(new Geometry(new com.weather.with.background.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        Intent intent = new Intent("com.weather.with.background.widget.location.service");
                        sendBroadcast(intent);
                        updateNotification();
                    } else {
                        requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + response);
                    requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }


    public void updateNotification() {
        // Widgets are refreshed on every new address; the notification only when the ongoing
        // option is on.
        WeatherUtils.updateWidgets(this);
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotification();
        }
    }

    private void scheduleNotification() {
        Intent myIntent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so repeated
        // calls keep one repeating alarm rather than adding more.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // First trigger is now, then every half hour; RTC_WAKEUP wakes the device for each
        // trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

        // Also started directly so the notification updates right away instead of waiting for the
        // alarm.
        startService(new Intent(this, NotificationService.class));
    }

}
