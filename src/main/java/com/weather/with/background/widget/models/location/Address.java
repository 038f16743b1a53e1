/*
 * Serializable address with a formatted string, geometry, id, country and city, plus two flags
 * that start false. The two-argument constructor sets only the formatted text and isAdView. Lombok
 * generates accessors for the private fields, while country, city and isCurrentAddress are public
 * and set directly.
 */
package com.weather.with.background.widget.models.location;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class Address implements Serializable {

    public boolean isCurrentAddress = false;
    public Address() {
    }

    public Address(String formatted_address, boolean adView) {
        this.formatted_address = formatted_address;
        this.isAdView = adView;
    }

    @Getter
    @Setter
    private boolean isAdView = false;
    public String country = "";
    public String city = "";

    @Getter
    @Setter
    private String formatted_address;
    @Getter
    @Setter
    private Geometry geometry;
    @Getter
    @Setter
    private int id;
}
