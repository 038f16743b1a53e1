/*
 * All four values come through the constructor in this order and stay in public fields, which
 * callers read directly.
 */
package com.weather.with.background.widget.models.radar;

/**
 * A radar layer: its label, its layer name and its two drawable ids.
 */
public class RadarType {

    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
