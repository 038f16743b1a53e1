/*
 * Holds the screen names, three date patterns, and the country names that
 * PlaceRepository.loadLocalCities checks before it loads local cities.
 */
package com.weather.with.background.widget.utils;

public interface AppConstants {

    public static enum Screen {
        HOME, MANAGER_LOCATION, WEATHER_FORECAST
    }

    public static String[] DATE_FORMATS = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd"};


    /**
     * Compared case-insensitively in loadLocalCities, so the country string passed there must
     * match this spelling, for example Korea_South.
     */
    public static String[] COUNTRIES = {"Brazil", "China", "France", "Germany","Indonesia",
            "Korea_South","Malaysia","Mexico","Portugal","Russia","Spain","Sweden","Thailand",
            "Turkey","Vietnam"};
}
