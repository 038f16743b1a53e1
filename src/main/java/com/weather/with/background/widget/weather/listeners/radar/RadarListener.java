package com.weather.with.background.widget.weather.listeners.radar;

/**
 * The settings and data events that WeatherGlobals' buses deliver to a fragment.
 */
public interface RadarListener {

    /**
     * The 12/24-hour format changed.
     */
    void onLocationChanged();

    /**
     * A minute passed.
     */
    void onDataChanged();

    /**
     * The date format changed.
     */
    void onForecastLoaded();

    void onTemperatureUnitChanged();
}
