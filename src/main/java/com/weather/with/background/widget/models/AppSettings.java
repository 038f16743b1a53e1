/*
 * Holds a temperature unit string, default "C", and a wind speed unit defaulting to
 * WindSpeed.Kmh's name, "Kmh".
 */
package com.weather.with.background.widget.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings() { }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
