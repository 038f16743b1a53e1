package com.weather.with.background.widget.widgets.hourly;

/**
 * Entity represent Daily weather data in Hourly - Daily widget.
 */

public class DailyItem {

    /**
     * Fahrenheit as received; rows convert when drawn.
     */
    public double minTemperature;
    public double maxTemperature;
    /**
     * Milliseconds: toDayItem multiplies the forecast time by 1000.
     */
    public long timestamp = 0;
    public String icon = "";
}
