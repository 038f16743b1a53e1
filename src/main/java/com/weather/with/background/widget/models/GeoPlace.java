/*
 * Serializable place whose coordinates are stored as strings defaulting to "0", plus full and
 * short address names.
 */
package com.weather.with.background.widget.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {

    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";

}
