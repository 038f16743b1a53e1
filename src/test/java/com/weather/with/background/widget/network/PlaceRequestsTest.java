/*
 * Tests the place requests against a StandInServer started at the app's server_url under
 * Robolectric: an IP lookup through LocationRequest2, the same lookup against a server built from
 * a one-row place table, and reverse geocoding through AddressRequest. Each test starts its own
 * server, hands a Replies object to the requester as its listener, and waits with Replies.await
 * for the expected number of callbacks. It then parses the recorded body with Gson into the app's
 * models and checks the fields. The shared server field is stopped after every test, so every test
 * must assign it.
 */
package com.weather.with.background.widget.network;

import com.google.gson.Gson;
import com.weather.standin.Places;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.models.LocationNetwork;
import com.weather.with.background.widget.models.address.AddressLocation;
import com.weather.with.background.widget.models.address.Components;
import com.weather.with.background.widget.models.address.CurrentLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaceRequestsTest {

	/**
	 * Reads the server address from the string resource the app itself uses, so the app's requests
	 * reach the server the test starts.
	 */
	private final String serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
	private StandInServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void ipLookupGivesTheTablePlaceOfLoopback() throws Exception {
		server = StandInServer.start(serverUrl);
		Replies replies = new Replies();
		LocationRequest2 request = new LocationRequest2(replies);
		request.requestLocation(RuntimeEnvironment.getApplication());
		// Still running right after requestLocation, so the request completes asynchronously and
		// its reply is only delivered once await pumps the main looper.
		assertTrue(request.isRunning());
		replies.await(1);

		assertFalse(request.isRunning());
		// The success line ends in a space because this request reports an empty tag, which is
		// also why its body is stored under the key "".
		assertEquals(Arrays.asList("success CURRENT_LOCATION_IP "), replies.calls);
		LocationNetwork place = new Gson().fromJson(replies.bodies.get(""), LocationNetwork.class);
		// Joins city, country and country_code with commas so that one assertion checks all three
		// fields.
		assertEquals("Hanoi,Vietnam,VN", place.getCity() + "," + place.getCountry() + "," + place.country_code);
		// A delta of 0 requires the parsed double to match 21.03 exactly.
		assertEquals(21.03, place.getLatitude(), 0);
		assertEquals(105.85, place.getLongitude(), 0);
	}

	@Test
	public void ipLookupOfAnAddressOutsideTheTableReachesTheErrorCallbacks() throws Exception {
		// This overload takes a port, which URI.getPort extracts from the same server_url.
		// Places.parse turns one tab-separated row into the only entry of the table.
		server = StandInServer.start(URI.create(serverUrl).getPort(),
				Places.parse("Paris\tIle-de-France\tFrance\tFR\t48.86\t2.35\tEurope/Paris\t10.5.0.0/16\n"));
		Replies replies = new Replies();
		LocationRequest2 request = new LocationRequest2(replies);
		request.requestLocation(RuntimeEnvironment.getApplication());
		// Two callbacks are expected: Replies is also the Volley Response.ErrorListener, so the
		// failure reports onErrorResponse and then onNetworkError.
		replies.await(2);

		assertFalse(request.isRunning());
		assertEquals("onErrorResponse", replies.calls.get(0));
		// Only the prefix is fixed: the request type, then the HTTP status 404; the message that
		// follows is not checked.
		assertTrue(replies.calls.get(1).startsWith("error CURRENT_LOCATION_IP 404 "));
	}

	@Test
	public void reverseGeocodingNamesTheNearestPlaceWithRegionAndCountry() throws Exception {
		server = StandInServer.start(serverUrl);
		Replies replies = new Replies();
		// The tag passed here comes back in the success line and keys the stored body, so both
		// lines below look it up by "GET_ADDRESS_FROM_LAT_LNG".
		new AddressRequest().request(UrlBuilder.getAddressUrl(48.80, 2.30), "GET_ADDRESS_FROM_LAT_LNG", true, replies, RequestType.ADDRESS_DETAILS);
		replies.await(1);

		assertEquals(Arrays.asList("success ADDRESS_DETAILS GET_ADDRESS_FROM_LAT_LNG"), replies.calls);
		CurrentLocation location = new Gson().fromJson(replies.bodies.get("GET_ADDRESS_FROM_LAT_LNG"), CurrentLocation.class);
		AddressLocation result = location.getResults().get(0);
		assertEquals("Paris, Ile-de-France, France", result.getFormatted_address());
		StringBuilder names = new StringBuilder();
		// Writes the first type and long_name of each component as "type=name;", so the assertion
		// fixes both the order and the contents of the components.
		for (Components component : result.address_components) {
			names.append(component.types.get(0)).append('=').append(component.long_name).append(';');
		}
		assertEquals("locality=Paris;administrative_area_level_1=Ile-de-France;country=France;", names.toString());
	}
}
