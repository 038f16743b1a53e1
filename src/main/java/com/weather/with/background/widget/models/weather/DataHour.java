package com.weather.with.background.widget.models.weather;

import java.io.Serializable;

import lombok.Getter;

/**
 * One hour of the forecast, in the units of Currently. Serializable because hour lists travel in
 * Bundles.
 */
@Getter
public class DataHour implements Serializable {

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
    private String ozone;
}
