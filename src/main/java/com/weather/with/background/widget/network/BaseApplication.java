package com.weather.with.background.widget.network;

import android.app.Application;

/**
 * The application: remembers whether one of its screens is in front.
 */
public class BaseApplication extends Application {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void onActivityResumed() {
        activityVisible = true;
    }

    public static void onActivityPaused() {
        activityVisible = false;
    }
}
