/*
 * Holds one Location; MyLocationActivity copies it unchanged from a search result into the Address
 * it shows.
 */
package com.weather.with.background.widget.models.location;

import java.io.Serializable;

import lombok.Getter;

public class Geometry implements Serializable {

    @Getter
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }
}
