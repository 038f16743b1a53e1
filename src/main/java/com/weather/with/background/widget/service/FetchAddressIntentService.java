/*
 * Turns a Location into a readable address on a worker thread and reports it through the
 * ResultReceiver passed in the intent. The platform Geocoder is asked for one address, and its
 * lines are joined into a full form and a short form made of the last two lines.
 * WeatherUtils.isFullAddress decides which form is sent with code 0, and both forms are cached in
 * PlaceRepository under the coordinates at four decimals. When the Geocoder gives nothing or a
 * step throws, deliverAddress answers from that cache or sends code 1.
 */
package com.weather.with.background.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.weather.with.background.widget.utils.PlaceRepository;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Read from each intent before any result is sent; sendResult depends on it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super(FetchAddressIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Location location = null;
        try {
            // LocationService puts its last fix under this key.
            location = intent.getParcelableExtra("com.weather.with.background.widget.LOCATION_DATA_EXTRA");

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            // Get the result receiver passed in the intent.
            resultReceiver = intent.getParcelableExtra("com.weather.with.background.widget.RECEIVER");

            List<Address> addresses = null;
            try {
                // An IOException or bad coordinates leave addresses null, which leads to the cache
                // lookup below.
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(),
                        // Get just a single address.
                        1);

            } catch (IOException ignore) {
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
            }

            // Keeps at most four decimals and drops trailing zeros, so 48.137154 becomes "48.1372"
            // and 11.5 stays "11.5"; saving and lookup must use the same pattern or cached places
            // are never found.
            DecimalFormat df = new DecimalFormat("#.####");
            if (addresses == null || addresses.size() == 0) {
                deliverAddress(location);
            } else {
                android.location.Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                ArrayList<String> shortAddressFragments = new ArrayList<>();

                try {
                    // The index is inclusive; with no lines it is -1 and the loop adds nothing.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                } catch (Exception e) {
                }
                try {
                    // Short form only when there are more than two lines: for "1 Main St",
                    // "Springfield, IL 62701", "USA" it is "Springfield, IL 62701, USA". With two
                    // lines or fewer it stays empty, and an empty result makes LocationService try
                    // its network lookup.
                    if (addressFragments.size() > 2) {
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", shortAddressFragments);

                    if (!WeatherUtils.isFullAddress(this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullAddress);
                    }

                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortAddress;

                    // Cached even when the short form is empty, so deliverAddress can later return
                    // that empty text.
                    PlaceRepository.savePlace(this, place);
                } catch (Exception e) {
                    try {
                        // Any failure while joining, sending or caching falls back to the cache;
                        // an error there is swallowed.
                        deliverAddress(location);
                    } catch (Exception e1) {
                    }
                }
            }
        } catch (Exception e) {
            try {
                deliverAddress(location);
            } catch (Exception e1) {
            }
        }
    }

    private void deliverAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        // The lookup key must be formatted exactly as in savePlace.
        GeoPlace place = PlaceRepository.getSavedPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddress(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            // No stored place for this location: report a failure to the receiver.
            sendResult(1, "No address found");
        }
    }

    /**
     * Code 0 carries an address and code 1 the failure text; the text is always under
     * "RESULT_DATA_KEY".
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weather.with.background.widget.RESULT_DATA_KEY", message);

        resultReceiver.send(resultCode, bundle);
    }
}
