/*
 * Base for the app's fragments that react to weather, format, alert and network events. onCreate
 * registers the fragment with five static registries in WeatherGlobals, and onDestroy removes it
 * from the same five, so registration lasts from creation to destruction. The listener methods
 * here are empty defaults that subclasses override only for the events they handle. The helpers
 * read flags that preferences store as strings, and getContext is redirected to the activity that
 * BaseActivity reports as current.
 */
package com.weather.with.background.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.activities.BaseActivity;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.weather.callbacks.FragmentHolder;
import com.weather.with.background.widget.weather.WeatherGlobals.AlertEvents;
import com.weather.with.background.widget.weather.WeatherGlobals.CurrentWeatherLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastEvents;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.FormatHelper;
import com.weather.with.background.widget.weather.events.flush.FlushListener;
import com.weather.with.background.widget.weather.events.pause.PauseListener;
import com.weather.with.background.widget.weather.listeners.radar.RadarListener;
import com.weather.with.background.widget.weather.events.resume.ResumeListener;
import com.weather.with.background.widget.weather.events.tick.TickListener;

public class BaseFragment extends Fragment
    implements Response.ErrorListener, NetworkListener, TickListener, FlushListener, ResumeListener, PauseListener, RadarListener
{
    private FragmentHolder fragmentHolder;
    /**
     * Holds whatever MainActivity.getInstance returned when this object was built; nothing here
     * refreshes it later.
     */
    public MainActivity mainActivity;

    public BaseFragment()
    {
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentHolder = new FragmentHolder(this);

        ForecastLoader.register(this);
        CurrentWeatherLoader.register(this);
        FormatHelper.register(this);

        ForecastEvents.register(this);
        AlertEvents.register(this);

    }

    @Override
    public void onTimeFormatChanged()
    {
    }

    @Override
    public void onDestroy()
    {
        // Mirrors the five registrations made in onCreate and runs before the superclass teardown.
        ForecastLoader.unregister(this);
        CurrentWeatherLoader.unregister(this);
        FormatHelper.unregister(this);

        ForecastEvents.unregister(this);
        AlertEvents.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty defaults: a subclass overrides only the events it handles.
     */
    @Override
    public void onResume2()
    {

    }

    @Override
    public void onTick()
    {

    }

    @Override
    public void onFlush()
    {

    }

    @Override
    public void onMinuteTick()
    {

    }

    @Override
    public void onDateFormatChanged()
    {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError)
    {

    }

    @Override
    public void onNetworkError(RequestType type, int code, String url)
    {

    }

    @Override
    public void onNetworkSuccess(RequestType type, String response, String url)
    {

    }

    @Override
    public void onTemperatureUnitChanged()
    {

    }

    /**
     * Runs after every settings change the event buses report.
     */
    public void onSettingsChanged()
    {

    }

    public boolean isTimeFormat12h()
    {
        // The flag is stored as a string, and parseBoolean returns true only for "true" in any
        // letter case, so a missing value (null) or "yes" reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit()
    {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    @Override
    public Context getContext()
    {
        // Returns the activity BaseActivity reports as current, not the fragment's host, so every
        // getContext call in subclasses goes through here, including preference reads.
        return BaseActivity.getCurrentActivity();
    }

    public void showToast(String str)
    {
        // Appending "" turns a null message into the text "null" instead of passing null to
        // makeText.
        Toast.makeText(MainActivity.getInstance(), str + "", Toast.LENGTH_LONG).show();
    }
}
