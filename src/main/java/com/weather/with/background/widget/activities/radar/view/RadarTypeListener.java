/*
 * Callback that receives the radar type chosen in the drop menu.
 */
package com.weather.with.background.widget.activities.radar.view;

import com.weather.with.background.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
