/*
 * Lombok adds getOzone; the inherited fields keep the getters and units of Currently.
 */
package com.weather.with.background.widget.models.weather;

import lombok.Getter;

/**
 * One hour of the forecast: the fields of Currently and the ozone. Serializable because hour
 * lists travel in Bundles.
 */
@Getter
public class DataHour extends Currently {

    private String ozone;
}
