package com.weather.with.background.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One result of a reverse-geocoding reply.
 */
@Getter
@Setter
public class AddressLocation implements Serializable {

    private String formatted_address;
    public ArrayList<Components> address_components;
}
