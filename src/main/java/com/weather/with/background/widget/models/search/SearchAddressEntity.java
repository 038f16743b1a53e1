/*
 * One found place: its formatted name and its coordinates in degrees.
 */
package com.weather.with.background.widget.models.search;

public class SearchAddressEntity {

    public String address_name;
    public double latitude;
    public double longitude;
}
