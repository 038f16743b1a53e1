/*
 * Keeps places and cities for later lookup. Single GeoPlace objects are cached as JSON in shared
 * preferences under a "lat,lon" key. City lists are parsed from delimited text and handed to
 * ApplicationModules for storage: records are split on [dev], fields on semicolons, and country,
 * city, latitude and longitude sit in fields 1 to 4. Local cities are loaded only when the country
 * is in AppConstants.COUNTRIES and the local store is empty.
 */
package com.weather.with.background.widget.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.models.FamousCity;
import com.weather.with.background.widget.models.GeoPlace;
import com.weather.with.background.widget.models.LocalCity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceRepository {

    /**
     * Runs in the background, one save after another, so no save reads the cache while another
     * writes it. An existing key is never overwritten, so the first place saved for a coordinate
     * stays. The key uses the double text, for example 21.0285,105.8542.
     */
    public static void savePlace(final Context context, final GeoPlace place) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The whole cache is one JSON object in the GEO_PLACES preference; the "{}"
                // default starts an empty map on first use.
                String json = SharedPreference.getString(context, "GEO_PLACES", "{}");

                try {
                    final JSONObject all = new JSONObject(json);

                    // The doubles are turned to text by string concatenation, so getSavedPlace
                    // finds the entry only when given the same text, for example "21.0285" and not
                    // "21.02850".
                    String key = (place.latitude + "," + place.longitude).trim();
                    if (!all.has(key)) {
                        // The Gson output is parsed back into a JSONObject so it nests as an
                        // object rather than as an escaped string.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(place));
                        DebugLog.loge("Save Place:\n" + jsonObject.toString());
                        all.put(key, jsonObject);
                        // The whole cache is rewritten on every new coordinate, so its size grows
                        // with each saved place.
                        SharedPreference.setString(context, "GEO_PLACES", all.toString());
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns null when the key is absent or the cache cannot be parsed. It reads synchronously,
     * so a place passed to savePlace moments earlier may not be stored yet.
     */
    public static GeoPlace getSavedPlace(Context context, String lat, String lon) {

        String json = SharedPreference.getString(context, "GEO_PLACES", "{}");

        String key = (lat + "," + lon).trim();

        try {
            GeoPlace geoPlace;
            final JSONObject all = new JSONObject(json);
            if (all.has(key)) {
                JSONObject place = all.getJSONObject(key);
                // The anonymous TypeToken subclass carries the GeoPlace type to Gson.
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                geoPlace = new Gson().fromJson(String.valueOf(place), type);
                DebugLog.loge("Get Place:\n" + place);
                return geoPlace;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    public static void loadLocalCities(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty()) return;

            // Only supported countries get local cities, and only once
            for (int i = 0; i < AppConstants.COUNTRIES.length; i++) {
                if (AppConstants.COUNTRIES[i].equalsIgnoreCase(country)) {
                    List<LocalCity> localCities = ApplicationModules.getInstance().getLocalCities(context);
                    // The local store is filled only when it is empty, so a later call, even for
                    // another supported country, adds nothing.
                    if (localCities == null || localCities.isEmpty()) {
                        insertLocalCities(context, WeatherUtils.getLocalCitiesData(context, country));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Each record yields one FamousCity. A record with a bad number is logged and skipped, but a
     * record with fewer than five fields throws an index exception that the outer catch handles,
     * so the whole batch is dropped and nothing is inserted.
     */
    public static void insertFamousCities(Context context, String data) {
        try {
            DebugLog.logd("insertFamousCities: \n" + data);
            if (context == null || data == null || data.isEmpty()) return;
            // For example, the record 1;"Vietnam";"Hanoi";"21.03";"105.85" gives country Vietnam,
            // city Hanoi and address "Hanoi, Vietnam". Field 0 is ignored, and double quotes are
            // stripped from every field used.
            String[] lines = data.split("\\[dev\\]");
            List<FamousCity> cities = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                try {
                    String[] values = lines[i].split("\\;");
                    String country_name = values[1].replaceAll("\"", "");
                    String city_name = values[2].replaceAll("\"", "");
                    String address_name = city_name + ", " + country_name;
                    double latitude = Double.parseDouble(values[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(values[4].replaceAll("\"", ""));
                    // When the city equals the country, for example Singapore, the address is just
                    // the country name.
                    if (city_name.equals(country_name)) address_name = country_name;

                    FamousCity famousCity = new FamousCity();
                    famousCity.address_name = address_name;
                    famousCity.search_name = WeatherUtils.normalizeText(address_name);
                    famousCity.city_name = city_name;
                    famousCity.country_name = country_name;
                    famousCity.latitude = latitude;
                    famousCity.longitude = longitude;
                    cities.add(famousCity);
                } catch (NumberFormatException numberFormatException) {
                    DebugLog.loge(numberFormatException);
                }
            }
            ApplicationModules.getInstance().insertFamousCity(context, cities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Parses the same way as insertFamousCities, but the address is always "city, country", even
     * when both names are the same, and the list goes to insertLocalCities.
     */
    public static void insertLocalCities(Context context, String data) {
        try {
            if (context == null || data == null || data.isEmpty()) return;
            String[] lines = data.split("\\[dev\\]");
            List<LocalCity> cities = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                try {
                    String[] values = lines[i].split("\\;");

                    String country_name = values[1].replaceAll("\"", "");
                    String city_name = values[2].replaceAll("\"", "");
                    String address_name = city_name + ", " + country_name;
                    double latitude = Double.parseDouble(values[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(values[4].replaceAll("\"", ""));

                    LocalCity city = new LocalCity();
                    city.address_name = address_name;
                    city.search_name = WeatherUtils.normalizeText(address_name);
                    city.city_name = city_name;
                    city.country_name = country_name;
                    city.latitude = latitude;
                    city.longitude = longitude;
                    cities.add(city);
                } catch (NumberFormatException e) {
                    DebugLog.loge(e);
                }
            }
            ApplicationModules.getInstance().insertLocalCities(context, cities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
