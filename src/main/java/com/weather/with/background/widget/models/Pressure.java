/*
 * Lists the pressure units mmHg, hPa and mbar, each with a matching code string from getValue.
 * getList walks values() in declaration order and turns each unit into a display name through
 * WeatherUtils, so list positions match ordinal().
 */
package com.weather.with.background.widget.models;

import android.content.Context;

import com.weather.with.background.widget.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"), hPa("hPa"), mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    private Pressure(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure type : values()) {
            list.add(WeatherUtils.getPressureUnitName(context, type));
        }
        return list;
    }
}
