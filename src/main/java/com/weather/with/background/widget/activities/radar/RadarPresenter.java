/*
 * Keeps the state behind the radar screen: the saved address list, the selected index, that
 * address's coordinates and key, and the current units. Every selection path (restore, by name,
 * next, previous) sets addressIndex and then calls selectCurrentAddress. That method reloads the
 * list, clamps the index, stores the coordinates and calls refreshRadarUrl. refreshRadarUrl
 * reloads the units, builds the map from the stored layer and coordinates, and pushes it to the
 * view. View callbacks are guarded by getView() != null, so after detachView they have no visible
 * effect.
 */
package com.weather.with.background.widget.activities.radar;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.with.background.widget.base.BasePresenter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.AppSettings;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.radar.RadarSelector;

import java.util.ArrayList;
import java.util.List;

public class RadarPresenter extends BasePresenter<RadarView> {
    private List<Address> addresses = new ArrayList<>();
    private Context context;
    /**
     * Starts as the key passed in, where empty means the first address, and is replaced with the
     * key of each address that gets selected.
     */
    private String addressKey = "";
    /**
     * Latitude and longitude stay at 0 until an address is selected, so a refresh before any
     * selection builds the map at 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int addressIndex = 0;
    private AppSettings settings;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    public RadarPresenter(Context context, String addressKey) {
        this.addressKey = addressKey;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * loadSettings runs first, so the view gets onSettingsLoaded before showRadarUrl.
     */
    public void refreshRadarUrl() {
        loadSettings();
        String radarUrl = RadarSelector.buildMapHtml(
                context,
                PreferenceHelper.getRadarType(context),
                latitude,
                longitude);
        if (getView() != null) {
            getView().showRadarUrl(radarUrl);
        }
    }

    public void restoreSelectedAddress() {
        loadSettings();
        refreshAddressList();

        if (addresses == null) {
            return;
        }

        // An empty key means the first address.
        if (addressKey.isEmpty()) {
            addressIndex = 0;
            selectCurrentAddress();
        } else {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address == null) {
                    continue;
                }
                try {
                    // Each address's key is rebuilt from its coordinates and compared. An address
                    // without geometry throws and is skipped. If no key matches, nothing is
                    // selected and no map is loaded.
                    String key = WeatherUtils.buildLocationKey(
                            address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng());
                    if (key.equals(addressKey)) {
                        addressIndex = i;
                        selectCurrentAddress();
                        break;
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    public void refreshAddressList() {
        addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && addresses != null) {
            // The step buttons are shown only for two or more addresses.
            if (addresses.size() > 1) {
                getView().setNavigationButtonsVisible(true);
            } else {
                getView().setNavigationButtonsVisible(false);
            }
        }
    }

    public void selectCurrentAddress() {
        try {
            addresses = ApplicationModules.getAddressList(context);
            if (!addresses.isEmpty()) {
                // Clamps an index left over from a longer list. For example, index 4 with 3
                // addresses becomes 2. Any exception leaves the previous coordinates in place.
                if (addressIndex >= addresses.size()) {
                    addressIndex = addresses.size() - 1;
                }
                Address selectedAddress = addresses.get(addressIndex);
                latitude = selectedAddress.getGeometry().getLocation().getLat();
                longitude = selectedAddress.getGeometry().getLocation().getLng();
                addressKey = WeatherUtils.buildLocationKey(latitude, longitude);
                refreshRadarUrl();
                if (getView() != null) {
                    getView().onAddressChanged(selectedAddress);
                }
            }
        } catch (Exception ex) {
        }
    }

    public String getFirstAddressName() {
        addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            return addresses.get(0).getFormatted_address();
        }
        // With no saved addresses the name is "".
        return "";
    }

    public void selectAddressByName(String name) {
        refreshAddressList();
        if (addresses == null || name == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        // Names are compared exactly. If none matches, the current index is kept and that address
        // is selected and redrawn again.
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equals(name)) {
                addressIndex = i;
                break;
            }
        }
        selectCurrentAddress();
    }

    public void nextAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        // Wraps around: at index 2 of 3 the next index is 0.
        if (addressIndex < addresses.size() - 1) {
            addressIndex++;
        } else {
            addressIndex = 0;
        }
        selectCurrentAddress();
    }

    public void previousAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        // Wraps around: at index 0 the previous index is the last one, size - 1.
        if (addressIndex > 0) {
            addressIndex--;
        } else {
            addressIndex = addresses.size() - 1;
        }
        selectCurrentAddress();
    }

    private void loadSettings() {
        // The stored string counts as Fahrenheit only if it equals "true" ignoring case. Any other
        // value, including null, gives "C".
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        // Falls back to Kmh when no wind unit is stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }
}
