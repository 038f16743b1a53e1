/*
 * Callbacks RadarPresenter uses to drive the radar screen: unit settings, the chosen address, the
 * map content, and whether the address-step buttons show. It also takes the layer-selection and
 * navigation-drawer callbacks.
 */
package com.weather.with.background.widget.activities.radar;

import com.weather.with.background.widget.base.BaseView;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment2;
import com.weather.with.background.widget.models.AppSettings;
import com.weather.with.background.widget.models.location.Address;

public interface RadarView extends RadarTypeListener, BaseView, NavigationDrawerFragment2.NavigationListener {
    void onSettingsLoaded(AppSettings settings);
    void onAddressChanged(Address address);
    void showRadarUrl(String radarUrl);
    void setNavigationButtonsVisible(boolean visible);
}
