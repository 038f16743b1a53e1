/*
 * Keeps each widget pointed at one entry of the saved address list, and moves it forward or back.
 * Every method reads the list fresh from ApplicationModules and writes the chosen place's key and
 * index through WidgetStorage.saveWidgetAddress, so the stored index is brought back into range on
 * the next draw even after places are removed. selectAddress is the read path used while drawing.
 * showNextAddress and showPreviousAddress are the button paths: they save the new index, then call
 * WeatherUtils.updateWidgets so the drawing path picks it up.
 */
package com.weather.with.background.widget.widgets;

import android.content.Context;

import com.utility.DebugLog;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.WeatherEntity;

import java.util.List;

public class WidgetNavigator {

    /**
     * Delegates to the ApplicationModules singleton with the coordinates passed through untyped;
     * WidgetProvider treats a null result as no cached data for the place.
     */
    public WeatherEntity getWeatherData(Context context, Object lat, Object lon) {
        return ApplicationModules.getInstance().getWeatherData(context, lat, lon);
    }

    /**
     * The widget key of a place; "" for the current-location entry, which has no coordinates
     * until they are found.
     */
    public static String getAddressKey(Address address) {
        return address.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
    }

    public Address selectAddress(Context context, int position, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        Address targetAddress = null;

        if (!addressList.isEmpty()) {
            // Clamps a stale or missing index into range: with three places, a stored -1 becomes 0
            // and a stored 5 becomes 2.
            if (position < 0)
                position = 0;
            if (position >= addressList.size())
                position = addressList.size() - 1;
            targetAddress = addressList.get(position);

            String addressKey = getAddressKey(targetAddress);
            // Writing the clamped index back gives later next and previous steps a valid starting
            // position.
            WidgetStorage.saveWidgetAddress(context, appWidgetId, addressKey, position);
        } else {
            // With no places the entry is reset and null is returned, which makes the caller draw
            // the empty layout.
            WidgetStorage.saveWidgetAddress(context, appWidgetId, "", 0);
        }

        return targetAddress;
    }

    public void showNextAddress(Context context, int appWidgetId) {

        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the first place from the last index or beyond it. With three places, 2 and
            // 5 both go to 0. A missing entry (-1) takes the else branch and also becomes 0.
            if (position >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetStorage.saveWidgetAddress(context, appWidgetId, getAddressKey(address), 0);
            } else {
                Address address = addressList.get(position + 1);
                WidgetStorage.saveWidgetAddress(context, appWidgetId, getAddressKey(address), position + 1);
            }
        }
        // The redraw runs even when the list is empty and nothing was saved.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStorage.getWidgetAddressPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId) {

        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStorage.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the last place from the first index, from a missing entry (-1), or from an
            // index left past the end. With three places, 0, -1 and 5 all become 2.
            if (position <= 0 || position > addressList.size() - 1) {
                Address address = addressList.get(addressList.size() - 1);
                WidgetStorage.saveWidgetAddress(context, appWidgetId, getAddressKey(address), addressList.size() - 1);
            } else {
                Address address = addressList.get(position - 1);
                WidgetStorage.saveWidgetAddress(context, appWidgetId, getAddressKey(address), position - 1);
            }
        }
        WeatherUtils.updateWidgets(context);

        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStorage.getWidgetAddressPosition(context, appWidgetId));
    }

}
