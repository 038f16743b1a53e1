/*
 * Chooses between the Windy and Dark Sky providers through one static flag, useWindyMap, which
 * both methods read on every call. Layer ids only match within the provider that issued them, so
 * the flag should stay the same between listing types and building the map.
 */
package com.weather.with.background.widget.radar;

import android.content.Context;

import com.weather.with.background.widget.models.radar.RadarType;

import java.util.List;

public class RadarSelector {

    public static boolean useWindyMap = true;

    public static List<RadarType> getRadarTypes(Context context) {

        return useWindyMap
                ? WindyRadar.getRadarTypes(context)
                : RadarConfig.getRadarTypes(context);
    }

    /**
     * The two branches return different kinds of result: full HTML markup for Windy, but only an
     * address string for Dark Sky.
     */
    public static String buildMapHtml(Context context, String type, double lat, double lng) {

        return useWindyMap
                ? WindyRadar.buildOverlayHtml(WindyRadar.getOverlayName(type), lat, lng,
                    WindyRadar.getUnitLabel(context, type)
                )
                : RadarConfig.buildDarkSkyUrl(
                RadarConfig.getTypeKey(type), lat, lng,
                RadarConfig.getUnitSuffix(context, type));

    }
}
