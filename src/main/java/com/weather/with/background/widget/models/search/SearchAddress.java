/*
 * MyLocationActivity fills key with the search text and saves the object for later searches.
 */
package com.weather.with.background.widget.models.search;

import java.util.List;

/**
 * The places found for one search text (key).
 */
public class SearchAddress {

    public String key;
    public List<SearchAddressEntity> results;
}
