/*
 * onCreate sets the static instance that UrlBuilder and getRequestQueue read, so both work only
 * after the application has been created.
 */
package com.weather.with.background.widget.network;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: remembers whether one of its screens is in front and holds the one Volley
 * request queue that the requesters share.
 */
public class BaseApplication extends Application {

    /**
     * Set by onActivityResumed and cleared by onActivityPaused. One flag serves every screen, so
     * the last call decides.
     */
    private static boolean activityVisible;
    static BaseApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Created on first use.
     */
    static RequestQueue getRequestQueue() {
        // Built lazily with the application as context, so the queue outlives every screen.
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        return instance.requestQueue;
    }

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
