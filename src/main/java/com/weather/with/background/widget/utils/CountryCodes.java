/*
 * Holds two fixed lists of two-letter country codes, one of them a smaller set named as supported.
 */
package com.weather.with.background.widget.utils;

public interface CountryCodes {

    String[] SUPPORTED_CODES = new String[]{"BS", "BZ", "KY", "PW", "US"};

    String[] COUNTRY_CODES = new String[]{"GB",
            "US",
            "WS",
            "BS",
            "BZ",
            "VG",
            "VI",
            "KY",
            "DM",
            "DO",
            "GD",
            "MM"};
}
