/*
 * Builds a forecast URL with UrlBuilder and sends it through AddressRequest.get with tagOnError
 * set, so both callbacks carry the tag. A requestType given to the constructor overrides the type
 * each method would use. Callers set the key first with requestWeatherByKey and then call
 * requestWeather, whose reply is tagged with that key.
 */
package com.weather.with.background.widget.network;

/**
 * Requests forecasts. Every reply carries the tag of its request: the key given to
 * requestWeatherByKey ("" until then), or for requestHourlyWeather the requested time in unix
 * seconds as text; onNetworkError gets the same tag as its message.
 */
public class WeatherNetwork {

    private final RequestType requestType;
    private final NetworkListener listener;
    private String key = "";
    private boolean requesting;

    /**
     * Replies come as WEATHER_REQUEST, or WEATHER_REQUEST_HOURLY for requestHourlyWeather.
     */
    public WeatherNetwork(NetworkListener listener) {
        this(null, listener);
    }

    /**
     * Every reply comes as requestType.
     */
    public WeatherNetwork(RequestType requestType, NetworkListener listener) {
        this.requestType = requestType;
        this.listener = listener;
    }

    /**
     * Sets the tag of the following requests; sends nothing.
     */
    public void requestWeatherByKey(String key) {
        this.key = key;
    }

    /**
     * The forecast now when time is 0 or less, else for the day of time (unix seconds).
     */
    public void requestWeather(double lat, double lng, long time) {
        send(UrlBuilder.getWeatherUrl(lat, lng, time), RequestType.WEATHER_REQUEST, key);
    }

    public void requestLockScreenWeather(double lat, double lng, long time) {
        // Same URL, type and tag as requestWeather.
        send(UrlBuilder.getWeatherUrl(lat, lng, time), RequestType.WEATHER_REQUEST, key);
    }

    /**
     * The 48 hours from the start of the day of time (unix seconds); the tag is that time.
     */
    public void requestHourlyWeather(double lat, double lng, long time) {
        // String.valueOf writes the time as plain decimal digits, so the listener can parse it
        // back with Long.parseLong.
        send(UrlBuilder.getWeatherUrl(lat, lng, time), RequestType.WEATHER_REQUEST_HOURLY, String.valueOf(time));
    }

    /**
     * Marks whether a request is out; each request sets it.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    private void send(String url, RequestType defaultType, String tag) {
        requesting = true;
        // A fixed requestType wins over defaultType: a WeatherNetwork built with LOCK_WEATHER tags
        // even its hourly replies LOCK_WEATHER.
        AddressRequest.get(url, requestType != null ? requestType : defaultType, listener, tag, true);
    }
}
