/*
 * Supplies the Windy side of the radar screen: eight selectable layers, lookups from a layer id to
 * an overlay name, a units label and a title, and builders that embed a Windy map in an HTML page.
 * A layer id is a WindyLayer name. getOverlayName and getUnitLabel turn that id into the two
 * values buildOverlayHtml writes into the page script. The page size is taken from the static
 * width and height fields at build time, so changing them affects only pages built afterwards.
 */
package com.weather.with.background.widget.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class WindyRadar {

    /**
     * Full-size map dimensions in CSS pixels, read by buildOverlayHtml each time it builds a page.
     */
    public static int width = 360;
    public static int height = 560;

    /**
     * Smaller dimensions, read only by buildWindHtml.
     */
    public static int smallWidth = 360;
    public static int smallHeight = 200;


    /**
     * Returns the eight layers in WindyLayer order, each with a localized title, its enum name as
     * id, and idle and active icons. The wind and humidity titles have their colons stripped,
     * matching the text getLabel gives for the same ids.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();

        list.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""),
                WindyLayer.WIND.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));


        list.add(new RadarType(context.getString(R.string.lbl_rain_snow),
                WindyLayer.RAIN_SNOW.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));


        list.add(new RadarType(context.getString(R.string.settings_temperature),
                WindyLayer.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));


        list.add(new RadarType(context.getString(R.string.lbl_clouds),
                WindyLayer.CLOUDS.toString(),
                R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));


        list.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""),
                WindyLayer.HUMIDITY.toString(),
                R.drawable.ic_humidity, R.drawable.ic_humidity_active));


        list.add(new RadarType(context.getString(R.string.lbl_pressure),
                WindyLayer.PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));


        list.add(new RadarType(context.getString(R.string.lbl_waves),
                WindyLayer.WAVES.toString(),
                R.drawable.ic_waves, R.drawable.ic_waves_active));

        list.add(new RadarType(context.getString(R.string.lbl_currents),
                WindyLayer.CURRENTS.toString(),
                R.drawable.ic_currents, R.drawable.ic_currents_active));


        return list;
    }

    /**
     * Constant names are the layer ids matched by the lookups below.
     */
    public static enum WindyLayer {
        WIND, RAIN_SNOW, TEMPERATURE, CLOUDS, HUMIDITY, PRESSURE, WAVES, CURRENTS
    }

    /**
     * Maps an id to the overlay name written into the page script: HUMIDITY becomes rh, and an
     * unknown id falls back to temp. WIND alone is compared case-sensitively, so a lower-case wind
     * also ends at temp. A null type throws.
     */
    public static String getOverlayName(String type) {
        String layer = "temp";
        if (type.equals(WindyLayer.WIND.toString())) {
            layer = "wind";
        } else if (type.equalsIgnoreCase(WindyLayer.RAIN_SNOW.toString())) {
            layer = "rain";
        } else if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
            layer = "temp";
        } else if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString())) {
            layer = "clouds";
        } else if (type.equalsIgnoreCase(WindyLayer.HUMIDITY.toString())) {
            layer = "rh";
        } else if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
            layer = "pressure";
        } else if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
            layer = "waves";
        } else if (type.equalsIgnoreCase(WindyLayer.CURRENTS.toString())) {
            layer = "currents";
        }
        return layer;
    }

    /**
     * Layers with no branch, such as HUMIDITY and CURRENTS, keep "hPa". A null type throws.
     */
    public static String getUnitLabel(Context context, String type) {
        String unit = "hPa";
        // Temperature follows WeatherUtils.isFahrenheit. Wind gives mph only when the stored
        // WIND_SPEED_UNIT equals Mph ignoring case, and km/h otherwise.
        if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
            unit = WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        } else if (type.equalsIgnoreCase(WindyLayer.WIND.toString())) {
            String windSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            unit = windSpeed.equalsIgnoreCase(WindSpeed.Mph.toString()) ? "mph" : "km/h";
        } else if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
            // Gives mmHg only for a stored mmHg value; the mbar default and any other value give
            // hPa.
            String pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
            unit = pressureUnit.equalsIgnoreCase(Pressure.mmHg.toString()) ? "mmHg" : "hPa";
        } else if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString()) || type.equalsIgnoreCase(WindyLayer.RAIN_SNOW.toString())) {
            String windSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            unit = windSpeed.equalsIgnoreCase(WindSpeed.Mph.toString()) ? "in" : "mm";
        } else if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
            String windSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            unit = windSpeed.equalsIgnoreCase(WindSpeed.Mph.toString()) ? "ft" : "m";
        }

        return unit;
    }

    /**
     * Returns the same localized title getRadarTypes shows for an id, or an empty string when no
     * layer matches. Like getOverlayName, it matches WIND case-sensitively and throws on a null
     * type.
     */
    public static String getLabel(Context context, String type) {
        String label = "";

        if (type.equals(WindyLayer.WIND.toString())) {
            label = context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(WindyLayer.RAIN_SNOW.toString())) {
            label = context.getString(R.string.lbl_rain_snow);
        } else if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
            label = context.getString(R.string.settings_temperature);
        } else if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString())) {
            label = context.getString(R.string.lbl_clouds);
        } else if (type.equalsIgnoreCase(WindyLayer.HUMIDITY.toString())) {
            label = context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
            label = context.getString(R.string.lbl_pressure);
        } else if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
            label = context.getString(R.string.lbl_waves);
        } else if (type.equalsIgnoreCase(WindyLayer.CURRENTS.toString())) {
            label = context.getString(R.string.lbl_currents);
        }
        return label;
    }

    /**
     * Returns a whole HTML page with a windyty div sized from width and height. Its script starts
     * the map at the given point at zoom 7, then windytyMain sets the overlay, its metric and the
     * level. radarType is written both as a quoted string and as a property name after W.overlays,
     * so it has to be a plain identifier such as the names getOverlayName returns. A null
     * radarType throws at the rh check.
     */
    public static String buildOverlayHtml(String radarType, double lat, double lng, String unitLabel) {
        DebugLog.loge("radar_type: " + radarType);

        String levels = "surface";

        // The humidity overlay is shown at the 550h level instead of the surface
        if (radarType.equals("rh")) {
            levels = "550h";
        }

        // The negative 8px top and left margins offset the browser's default body margin.
        // Coordinates go through Double.toString, so 0.0001 is written as 1.0E-4, which JavaScript
        // still reads as a number. The boot script comes last with async and defer, after
        // windytyInit and windytyMain are already defined inline.
        String html = "<html>\n" +
                "  <head>\n" +
                "    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
                "    <style type=\"text/css\">\n" +
                "      #windyty {" +
                "    height: " + height + "px; width: " + width + "px; \n" +
                "                    margin-left: -8px; margin-right: 8px;\n" +
                "                    position: relative;\n" +
                "                    margin-top: -8px; }\n" +
                "    </style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"windyty\"></div>\n" +
                "    \n" +
                "    <script type=\"text/javascript\">\n" +
                "          \n" +
                "      var windytyInit = {\n" +
                "        key: 'YOUR_WINDY_API_KEY',\n" +
                "        lat: " + lat + ", lon: " + lng + ", zoom: 7,\n" +
                "      }  \n" +
                "\n" +
                "      function windytyMain(map) {\n" +
                "\t  \n" +
                "\t\tW.setOverlay('" + radarType + "');\n" +
                "\t\tW.overlays." + radarType + ".setMetric('" + unitLabel + "');\n" +
                "\t\tW.setLevel('" + levels + "');\n        \n" +
                "      }\n" +
                "    </script>\n" +
                "    \n" +
                "\n" +
                "    <script async defer src=\"https://api.windytv.com/v2.3/boot.js\"></script> \n" +
                "  </body>\n" +
                "</html>";

        return html;
    }

    /**
     * Builds a smaller page sized from smallWidth and smallHeight at zoom 5, with the overlay
     * fixed to wind at surface level whatever radarType holds; only unitLabel and the coordinates
     * vary.
     */
    public static String buildWindHtml(String radarType, double lat, double lng, String unitLabel) {

        String html = "<html>\n" +
                "  <head>\n" +
                "    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
                "    <style type=\"text/css\">\n" +
                "      #windyty {    height: " + smallHeight + "px; width: " + smallWidth + "px; \n" +
                "                    margin-left: -8px; margin-right: 8px;\n" +
                "                    position: relative;\n" +
                "                    margin-top: -8px; }\n" +
                "    </style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"windyty\"></div>\n" +
                "    \n" +
                "    <script type=\"text/javascript\">\n" +
                "          \n" +
                "      var windytyInit = {\n" +
                "        key: 'YOUR_WINDY_API_KEY',\n" +
                "        lat: " + lat + ", lon: " + lng + ", zoom: 5,\n" +
                "      }  \n" +
                "\n" +
                "      function windytyMain(map) {\n" +
                "\t  \n" +
                "\t\tW.setOverlay('wind');\n" +
                "\t\tW.overlays.wind.setMetric('" + unitLabel + "');\n" +
                "\t\tW.setLevel('surface');\n        \n" +
                "      }\n" +
                "    </script>\n" +
                "    \n" +
                "\n" +
                "    <script async defer src=\"https://api.windytv.com/v2.3/boot.js\"></script> \n" +
                "  </body>\n" +
                "</html>";

        return html;
    }

}
