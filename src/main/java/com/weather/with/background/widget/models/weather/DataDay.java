/*
 * Lombok generates the getters. Once moonPhase is read as a number, getMoonPhaseName and
 * getMoonPhaseIcon in WeatherUtils place it in one of eight phases. temperatureMin and
 * temperatureMax stay in Fahrenheit until fahrenheitToCelsius converts them.
 */
package com.weather.with.background.widget.models.weather;

import java.io.Serializable;

import lombok.Getter;

/**
 * One day of the forecast, in the units of Currently. time, sunriseTime and sunsetTime are unix
 * seconds; moonPhase is a fraction of the lunation kept as text. Serializable because days travel
 * in Bundles.
 */
@Getter
public class DataDay implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    private String moonPhase;
    private double precipIntensity;
    private String precipProbability;
    private String precipType;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private String ozone;
}
