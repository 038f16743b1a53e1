/*
 * Its data list holds one DataHour per forecast hour, in the order the reply lists them.
 */
package com.weather.with.background.widget.models.weather;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The "hourly" block of a forecast reply.
 */
@Getter
public class Hourly {

    private ArrayList<DataHour> data;
}
