/*
 * parseWeather in WeatherUtils builds it from a reply or cached text and returns null on malformed
 * input. formatTime takes timezone as a zone id and falls back to UTC when it is unknown.
 */
package com.weather.with.background.widget.models.weather;

import lombok.Getter;
import lombok.Setter;

/**
 * A forecast reply as Gson reads it. latitude, longitude and offset (hours, may be fractional)
 * are kept as text. updatedTime (ms) and addressFormatted are set by the app after parsing and
 * travel only in the cached JSON.
 */
@Getter
@Setter
public class WeatherEntity {

    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;
}
