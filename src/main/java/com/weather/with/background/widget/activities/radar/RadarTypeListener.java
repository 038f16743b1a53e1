/*
 * Callback that reports a chosen radar layer; RadarView extends it.
 */
package com.weather.with.background.widget.activities.radar;

import com.weather.with.background.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType layer);
}
