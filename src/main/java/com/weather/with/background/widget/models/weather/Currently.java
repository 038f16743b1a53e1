/*
 * Lombok generates a getter for every field. DataHour extends this class, so an hour row has the
 * same fields and units. WeatherUtils turns icon into a drawable and a background, windBearing
 * into a compass point, and summary into a translated string.
 */
package com.weather.with.background.widget.models.weather;

import java.io.Serializable;

import lombok.Getter;

/**
 * The conditions at the time of the request. Units: time in unix seconds, temperatures in
 * Fahrenheit, wind in mph, precipitation in inches per hour, pressure in mbar; humidity, cloud
 * cover and precipProbability are fractions 0..1 (precipProbability as text).
 */
@Getter
public class Currently implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    private String precipProbability;
    private String precipType;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
}
