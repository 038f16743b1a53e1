/*
 * AddressRequest and WeatherNetwork pass it through unchanged, so a listener tells replies apart
 * by comparing it, as MyLocationActivity does with ADDRESS_DETAILS.
 */
package com.weather.with.background.widget.network;

/**
 * What a reply answers; it comes back with each callback of NetworkListener.
 */
public enum RequestType {
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    NOTIFI_WEATHER,
    NOTIFI_TEMP_WEATHER,
    LOCK_WEATHER,
    CURRENT_LOCATION_IP,
    ADDRESS_DETAILS
}
