/*
 * Serializable wrapper around a list of AddressLocation results; Lombok generates its getter and
 * setter, and the list starts as null.
 */
package com.weather.with.background.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CurrentLocation implements Serializable
{

    ArrayList<AddressLocation> results;

}
