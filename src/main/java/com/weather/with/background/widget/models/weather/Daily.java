/*
 * Its data list holds one DataDay per forecast day, in the order the reply lists them.
 */
package com.weather.with.background.widget.models.weather;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The "daily" block of a forecast reply.
 */
@Getter
public class Daily {

    private ArrayList<DataDay> data;
}
