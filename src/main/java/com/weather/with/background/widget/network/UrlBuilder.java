/*
 * Each call reads the base through BaseApplication.instance, so URLs can be built only once the
 * application exists. Paths are appended directly, so the base must end with a slash.
 */
package com.weather.with.background.widget.network;

import android.net.Uri;

import com.weather.with.background.widget.R;

/**
 * Builds every server URL from the one base URL, the string resource server_url.
 */
public class UrlBuilder {

    private static String base() {
        return BaseApplication.instance.getString(R.string.server_url);
    }

    /**
     * The forecast now, or for the day of time (unix seconds) when time is above 0.
     */
    public static String getWeatherUrl(double latitude, double longitude, long time) {
        // Example: 21.03, 105.85 and time 0 give base + "forecast/21.03,105.85"; a positive time
        // adds a third comma-separated value.
        return base() + "forecast/" + latitude + "," + longitude + (time > 0 ? "," + time : "");
    }

    /**
     * Reverse geocoding: the address at these coordinates.
     */
    public static String getAddressUrl(double latitude, double longitude) {
        return base() + "geocode?latlng=" + latitude + "," + longitude;
    }

    /**
     * Geocoding by text: the places whose name matches the text.
     */
    public static String getSearchUrl(String text) {
        // Uri.encode escapes spaces and reserved characters, so a name with spaces or an ampersand
        // stays one query value.
        return base() + "geocode?address=" + Uri.encode(text);
    }

    /**
     * The location of the device's IP address.
     */
    public static String getIpLocationUrl() {
        return base() + "ip";
    }
}
