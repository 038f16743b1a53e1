/*
 * MyLocationActivity copies getLat and getLng into SearchAddressEntity latitude and longitude, so
 * a saved search keeps plain degrees.
 */
package com.weather.with.background.widget.models.location;

import java.io.Serializable;

import lombok.Getter;

/**
 * Coordinates in degrees, stored as "lat" and "lng".
 */
public class Location implements Serializable {

    @Getter
    private double lat;
    @Getter
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
