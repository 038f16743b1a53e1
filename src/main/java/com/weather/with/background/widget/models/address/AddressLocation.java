/*
 * MyLocationActivity reads formatted_address and the geometry's coordinates from each result into
 * the search rows and the saved search.
 */
package com.weather.with.background.widget.models.address;

import com.weather.with.background.widget.models.location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One result of a geocoding reply.
 */
@Getter
@Setter
public class AddressLocation implements Serializable {

    private String formatted_address;
    public ArrayList<Components> address_components;
    private Geometry geometry;
}
