package com.weather.with.background.widget.weather.events.view;

/**
 * The list of view listeners kept in WeatherGlobals; nothing registers with it.
 */
public class ViewListenerList {
}
