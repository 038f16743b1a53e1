/*
 * Lombok's class-level @Getter generates getters for every field, the public country_code
 * included.
 */
package com.weather.with.background.widget.models;

import lombok.Getter;

/**
 * The reply of the IP-location service.
 */
@Getter
public class LocationNetwork {

    public String country_code;
    private String country;
    private String city;
    private double latitude;
    private double longitude;
}
