/*
 * Every callback carries no value, so a call reports only that something changed, and the new
 * setting must be read elsewhere.
 */
package com.weather.with.background.widget.weather.listeners.radar;

/**
 * The settings and data events that WeatherGlobals' buses deliver to a fragment.
 */
public interface RadarListener {

    /**
     * The 12/24-hour format changed.
     */
    void onTimeFormatChanged();

    /**
     * A minute passed.
     */
    void onMinuteTick();

    /**
     * The date format changed.
     */
    void onDateFormatChanged();

    /**
     * The temperature unit changed.
     */
    void onTemperatureUnitChanged();
}
