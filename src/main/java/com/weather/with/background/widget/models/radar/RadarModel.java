/*
 * A band's two bounds are given to the constructor as whole numbers and read directly through the
 * public fields.
 */
package com.weather.with.background.widget.models.radar;

/**
 * One band of the radar temperature legend.
 */
public class RadarModel {

    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
