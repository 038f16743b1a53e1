package com.weather.with.background.widget.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Class used to populate the Widget with data.
 */
public class WidgetHourlyService extends RemoteViewsService {
    /**
     * Each widget's hourly list gets its own factory, built from the intent that carries the
     * widget id.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyRemoteViewsFactory(this, intent);
    }
}
