/*
 * Serializable city record with display and search names, city, country, double coordinates and a
 * selected flag, all starting empty, zero or false.
 */
package com.weather.with.background.widget.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

    public FamousCity() { }

}
