/*
 * Holds per-widget state in two places. The persistent part is one shared-preference string of
 * JSON that maps each widget id, as text, to its place key and index, such as
 * {"7":{"address_id":…,"address_position":1}}. Each write reads the object, replaces one entry and
 * writes the whole object back. The in-memory part is static maps and lists that last only as long
 * as the process; the main one records which widgets are refreshing and for which key. Errors are
 * swallowed, and the readers fall back to defaults.
 */
package com.weather.with.background.widget.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStorage {

    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Maps a widget id to the key of the refresh it is showing; "" or a missing entry means idle.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<Integer, String>();

    public static List<String> hourlyNextPageIds = new ArrayList<>();
    public static List<String> dailyNextPageIds = new ArrayList<>();
    public static List<String> pendingAddressKeys = new ArrayList<>();


    public static boolean isWidgetRefreshing(int widgetId) {
        // containsKey is checked first, so an unknown widget reads as idle rather than failing on
        // a null value.
        return widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty();
    }

    public static void clearWidgetAddress(String addressId) {
        // Because of the break, only the first widget found in HashMap order with this key is
        // blanked; other widgets on the same key keep their mark.
        for (Integer k : widgetAddressIds.keySet()) {
            if (widgetAddressIds.get(k).equals(addressId)) {
                widgetAddressIds.put(k, "");
                break;
            }
        }
    }


    public static void setWidgetAddress(int widgetId, String addressKey) {
        widgetAddressIds.put(widgetId, addressKey);
    }


    /**
     * Wipes the persistent JSON and both in-memory maps; the three static lists are left as they
     * are.
     */
    public static void resetWidgetState(Context context) {
        try {
            SharedPreference.setString(context, "com.weather.with.background.widget.WIDGET_APP_IDS", "");
            bitmapCache.clear();

            widgetAddressIds.clear();
        } catch (Exception ex) {
        }
    }


    public static void saveWidgetAddress(Context context, int appWidgetId, String addressKey, int addressPosition) {
        try {

            String json = SharedPreference.getString(context, "com.weather.with.background.widget.WIDGET_APP_IDS", "");
            // A missing preference counts as an empty object; stored text that is not valid JSON
            // throws, and nothing is saved.
            if (json.isEmpty())
                json = "{}";
            JSONObject widgetsJson = new JSONObject(json);

            JSONObject internalObject = new JSONObject();
            internalObject.put("address_id", addressKey);
            internalObject.put("address_position", addressPosition);

            // Replaces only this widget's entry and keeps the others.
            widgetsJson.put(String.valueOf(appWidgetId), internalObject);

            SharedPreference.setString(context, "com.weather.with.background.widget.WIDGET_APP_IDS", widgetsJson.toString());
        } catch (Exception ex) {
        }
    }


    public static String getWidgetAddressId(Context context, int appWidgetId) {
        String addressKey = "";
        try {
            String json = SharedPreference.getString(context, "com.weather.with.background.widget.WIDGET_APP_IDS", "");
            if (json.isEmpty())
                json = "{}";
            JSONObject widgetsJson = new JSONObject(json);
            // A widget with no entry throws here; the exception is logged and "" is returned.
            addressKey = widgetsJson.getJSONObject(String.valueOf(appWidgetId)).getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return addressKey;
    }


    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        int position = -1;
        try {
            String json = SharedPreference.getString(context, "com.weather.with.background.widget.WIDGET_APP_IDS", "");
            if (json.isEmpty())
                json = "{}";
            JSONObject widgetsJson = new JSONObject(json);
            // A missing entry leaves -1, which selectAddress clamps to 0 and showNextAddress
            // advances to 0.
            position = widgetsJson.getJSONObject(String.valueOf(appWidgetId)).getInt("address_position");
        } catch (Exception ex) {
        }
        return position;
    }


}
