/*
 * Stores the user's saved addresses as one Gson JSON array under WEATHER_LIST in a private
 * preference file. Every change loads the whole list, edits it in memory, writes it back with
 * saveDataBase and asks WeatherUtils to update widgets.
 */
package com.weather.with.background.widget.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String PREFS_NAME = "com.weather.with.background.widget.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";


    /**
     * Replaces the stored list with this one; commit writes synchronously before the widgets are
     * updated.
     */
    public static void saveDataBase(Context context, List<Address> address) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(address);
        editor.putString(WEATHER_LIST, jsonFavorites);
        editor.commit();
        WeatherUtils.updateWidgets(context);
    }

    public static void addDataBase(Context context, Address address) {
        List<Address> favorites = getAddressList(context);
        if (favorites == null)
            favorites = new ArrayList<Address>();
        favorites.add(address);
        saveDataBase(context, favorites);
        WeatherUtils.updateWidgets(context);
    }

    /**
     * The index refers to the order returned by getAddressList and must be in range, or remove
     * throws IndexOutOfBoundsException.
     */
    public static void removeDataBase(Context context, int index) {
        List<Address> favorites = getAddressList(context);
        if (favorites != null) {
            favorites.remove(index);
            saveDataBase(context, favorites);
            WeatherUtils.updateWidgets(context);
        }
    }

    /**
     * Removes only the first address whose formatted address equals the given text, and saves the
     * list even when nothing matched.
     */
    public static void removeAddressInDB(Context context, String formatted_address) {
        List<Address> favorites = getAddressList(context);
        if (favorites != null) {
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).getFormatted_address().equals(formatted_address)) {
                    favorites.remove(i);
                    break;
                }
            }
            saveDataBase(context, favorites);
        }
    }

    /**
     * Returns an empty list when nothing is stored; otherwise the Gson array is copied into an
     * ArrayList because Arrays.asList is fixed-size and callers add and remove entries.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<Address> addresses;
        if (settings.contains(WEATHER_LIST)) {
            String jsonFavorites = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] addressArray = gson.fromJson(jsonFavorites,
                    Address[].class);

            List<Address> addressList = Arrays.asList(addressArray);
            addresses = new ArrayList<Address>(addressList);
        } else
            return new ArrayList();

        return addresses;
    }

}
