/*
 * Serializable user toggles for 12-hour time, Fahrenheit, kilometres, lock screen, daily and
 * ongoing notifications; every toggle starts false except isDistanceKm, which starts true.
 */
package com.weather.with.background.widget.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    public Settings() { }

}
