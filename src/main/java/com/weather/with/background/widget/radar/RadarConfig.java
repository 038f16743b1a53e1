/*
 * Supplies the Dark Sky side of the radar screen: a fixed list of eleven selectable layers, and
 * helpers that turn a layer id into a map field key, a units suffix and finally the embed address.
 * Layer ids are the names of the RadarLayer constants, so the ids getRadarTypes hands out are the
 * ones getTypeKey and getUnitSuffix later match. buildDarkSkyUrl combines their two results with a
 * coordinate. Unit choices are read from stored preferences on each call, so a settings change
 * shows up on the next build.
 */
package com.weather.with.background.widget.radar;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.radar.RadarModel;
import com.weather.with.background.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarConfig {


    public static String buildDarkSkyUrl(String mapTypeKey, double lat, double lng, String unitsSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://maps.darksky.net/");

        try {
            sb.append("@").append(mapTypeKey);
            sb.append(",").append(lat);
            sb.append(",").append(lng);
            sb.append(",7.js");

            sb.append("?embed=true&timeControl=false&fieldControl=false");
            sb.append("&defaultField=").append(mapTypeKey);
            sb.append("&defaultUnits=").append(unitsSuffix);

        } catch (Exception e) {
        }
        return sb.toString().trim();

    }

    /**
     * Layer ids for this provider; each constant's name is the type string stored in RadarType and
     * matched by the lookups below.
     */
    static enum RadarLayer {
        TEMPERATURE, APPARENT_TEMPERATURE, RADAR, PRECIPITATION_RATE,
        WIND_SPEED, WIND_GUST,
        DEW_POINT, UV_INDEX, SEA_LEVEL_PRESSURE, OZONE, EMOJI
    }

    /**
     * Returns the eleven layers in enum order, each with a localized title, its RadarLayer name as
     * id, and an idle and an active icon. RADAR and PRECIPITATION_RATE share the rain icons, and
     * the ozone title has its colons stripped.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();


        list.add(new RadarType(context.getString(R.string.lbl_temperature),
                RadarLayer.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));

        list.add(new RadarType(context.getString(R.string.lbl_fell_live),
                RadarLayer.APPARENT_TEMPERATURE.toString(),
                R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));

        list.add(new RadarType(context.getString(R.string.lbl_radar),
                RadarLayer.RADAR.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));

        list.add(new RadarType(context.getString(R.string.lbl_forecast),
                RadarLayer.PRECIPITATION_RATE.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));

        list.add(new RadarType(context.getString(R.string.lbl_wind_speed),
                RadarLayer.WIND_SPEED.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));

        list.add(new RadarType(context.getString(R.string.lbl_wind_gust),
                RadarLayer.WIND_GUST.toString(),
                R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));

        list.add(new RadarType(context.getString(R.string.lbl_dew_point),
                RadarLayer.DEW_POINT.toString(),
                R.drawable.ic_swell, R.drawable.ic_swell_active));

        list.add(new RadarType(context.getString(R.string.lbl_index_uv),
                RadarLayer.UV_INDEX.toString(),
                R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));

        list.add(new RadarType(context.getString(R.string.lbl_msl_pressure),
                RadarLayer.SEA_LEVEL_PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));

        list.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""),
                RadarLayer.OZONE.toString(),
                R.drawable.ic_ozone, R.drawable.ic_ozone_active));

        list.add(new RadarType(context.getString(R.string.lbl_emoji),
                RadarLayer.EMOJI.toString(),
                R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));


        return list;

    }

    /**
     * Maps a layer id to the lower-case field key the map expects, falling back to temperature for
     * an unknown id. TEMPERATURE alone is compared case-sensitively, yet a lower-case temperature
     * still ends at that same default. A null type throws NullPointerException.
     */
    public static String getTypeKey(String type) {
        String typeKey = "temperature";
        if (type.equals(RadarLayer.TEMPERATURE.toString())) {
            typeKey = "temperature";
        } else if (type.equalsIgnoreCase(RadarLayer.APPARENT_TEMPERATURE.toString())) {
            typeKey = "apparent_temperature";
        } else if (type.equalsIgnoreCase(RadarLayer.RADAR.toString())) {
            typeKey = "radar";
        } else if (type.equalsIgnoreCase(RadarLayer.PRECIPITATION_RATE.toString())) {
            typeKey = "precipitation_rate";
        } else if (type.equalsIgnoreCase(RadarLayer.WIND_SPEED.toString())) {
            typeKey = "wind_speed";
        } else if (type.equalsIgnoreCase(RadarLayer.WIND_GUST.toString())) {
            typeKey = "wind_gust";
        } else if (type.equalsIgnoreCase(RadarLayer.DEW_POINT.toString())) {
            typeKey = "dew_point";
        } else if (type.equalsIgnoreCase(RadarLayer.UV_INDEX.toString())) {
            typeKey = "uv_index";
        } else if (type.equalsIgnoreCase(RadarLayer.SEA_LEVEL_PRESSURE.toString())) {
            typeKey = "sea_level_pressure";
        } else if (type.equalsIgnoreCase(RadarLayer.OZONE.toString())) {
            typeKey = "ozone";
        } else if (type.equalsIgnoreCase(RadarLayer.EMOJI.toString())) {
            typeKey = "emoji";
        }
        return typeKey;
    }

    /**
     * Cuts -50 to 50 into twenty adjacent bands of width five: (-50,-45), (-45,-40) … (45,50),
     * with the loop ending once i reaches 50.
     */
    public static List<RadarModel> getRadarModels() {
        List<RadarModel> models = new ArrayList<>();

        for (int i = -50; i < 50; i += 5) {
            models.add(new RadarModel(i, i + 5));

        }
        return models;
    }

    /**
     * Temperature layers follow WeatherUtils.isFahrenheit. Wind layers give _mph only when the
     * stored WIND_SPEED_UNIT equals Mph ignoring case, otherwise _kmph, including for the Kmh
     * default. Rain layers give _mmph for mm and _inph for anything else. Every other layer keeps
     * _hpa, and a null type throws.
     */
    public static String getUnitSuffix(Context context, String type) {
        String suffix = "_hpa";
        if (type.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())
                || type.equalsIgnoreCase(RadarLayer.APPARENT_TEMPERATURE.toString())) {

            suffix = WeatherUtils.isFahrenheit(context) ? "_f" : "_c";

        } else if (type.equalsIgnoreCase(RadarLayer.WIND_SPEED.toString())
                || type.equalsIgnoreCase(RadarLayer.WIND_GUST.toString())) {

            String windSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            suffix = windSpeed.equalsIgnoreCase(WindSpeed.Mph.toString()) ? "_mph" : "_kmph";

        } else if (type.equalsIgnoreCase(RadarLayer.RADAR.toString())
                || type.equalsIgnoreCase(RadarLayer.PRECIPITATION_RATE.toString())) {

            String precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT",
                    Precipitation.mm.toString());

            suffix = precipitationUnit.equalsIgnoreCase(Precipitation.mm.toString()) ? "_mmph" : "_inph";


        }


        return suffix;
    }
}
