/*
 * Tests WeatherNetwork against a StandInServer that is started before each test and stopped after
 * it, with Replies as the listener. The forecast tests send requests, wait for the tagged success
 * callbacks and parse each body with full(). full() requires a current summary, a daily moon
 * phase, 48 hourly entries and 8 daily entries. The last test stops the server first, so its
 * requests fail and only the error path runs.
 */
package com.weather.with.background.widget.network;

import com.google.gson.Gson;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherNetworkTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Started for every test; a test that needs an unreachable server stops it itself, so stop
		// must tolerate being called a second time from stopServer.
		server = StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void forecastsOfTwoPlacesComeBackTaggedWithTheirKey() throws Exception {
		Replies replies = new Replies();
		WeatherNetwork network = new WeatherNetwork(replies);
		// Each requestWeather comes right after requestWeatherByKey with the matching
		// "latitude,longitude" key, and the assertions below expect that key as the tag of the
		// reply for those coordinates.
		network.requestWeatherByKey("21.03,105.85");
		network.requestWeather(21.03, 105.85, 0L);
		network.requestWeatherByKey("40.71,-74.01");
		network.requestWeather(40.71, -74.01, 0L);
		// containsAll is used because the two replies may arrive in either order.
		replies.await(2);

		assertTrue(replies.calls.containsAll(Arrays.asList(
				"success WEATHER_REQUEST 21.03,105.85", "success WEATHER_REQUEST 40.71,-74.01")));
		WeatherEntity hanoi = full(replies.bodies.get("21.03,105.85"));
		WeatherEntity newYork = full(replies.bodies.get("40.71,-74.01"));
		assertEquals("Asia/Ho_Chi_Minh", hanoi.getTimezone());
		// The offset is a string that is parsed to a float, so "7" and "7.0" both pass.
		assertEquals(7f, Float.parseFloat(hanoi.getOffset()), 0f);
		// Different current temperatures show that the two bodies belong to different places and
		// were not filed under the wrong tags.
		assertNotEquals(hanoi.getCurrently().getTemperature(), newYork.getCurrently().getTemperature(), 0.001);
		long now = System.currentTimeMillis() / 1000;
		long firstHour = hanoi.getHourly().getData().get(0).getTime();
		// The first hourly entry must be the hour that contains now: for firstHour 1000 the check
		// holds for any now from 1000 through 4599.
		assertTrue(firstHour <= now && now < firstHour + 3600);
	}

	@Test
	public void hourlyRequestGivesTheDayOfItsTimeTaggedWithTheTime() throws Exception {
		Replies replies = new Replies();
		// Here the tag is the requested Unix time written as decimal text, not a location key.
		new WeatherNetwork(replies).requestHourlyWeather(51.51, -0.13, 1700000000L);
		replies.await(1);

		assertEquals(Arrays.asList("success WEATHER_REQUEST_HOURLY 1700000000"), replies.calls);
		WeatherEntity london = full(replies.bodies.get("1700000000"));
		// 2023-11-14 22:13:20 UTC; London keeps UTC in November, so the day starts at 00:00 UTC.
		assertEquals(1699920000L, london.getHourly().getData().get(0).getTime());
		assertEquals(1699920000L, london.getDaily().getData().get(0).getTime());
	}

	@Test
	public void unreachableServerReachesTheErrorCallbacksWithTheTag() throws Exception {
		// Stopping the server before any request makes every connection fail.
		server.stop();
		Replies replies = new Replies();
		// The type given to this constructor is the type reported in the error line, and the key
		// set before the request appears as that line's message; the code is −1 because no HTTP
		// status was received.
		WeatherNetwork network = new WeatherNetwork(RequestType.LOCK_WEATHER, replies);
		network.requestWeatherByKey("35.68,139.69");
		network.requestLockScreenWeather(35.68, 139.69, 0L);
		replies.await(2);

		// Order matters: the Volley error listener runs before onNetworkError.
		assertEquals(Arrays.asList("onErrorResponse", "error LOCK_WEATHER -1 35.68,139.69"), replies.calls);
	}

	/**
	 * Parses a body and checks the fields every full forecast must have, so each test only needs
	 * to assert what is specific to it.
	 */
	private static WeatherEntity full(String body) {
		WeatherEntity entity = new Gson().fromJson(body, WeatherEntity.class);
		assertNotNull(entity.getCurrently().getSummary());
		assertNotNull(entity.getDaily().getData().get(0).getMoonPhase());
		assertEquals(48, entity.getHourly().getData().size());
		assertEquals(8, entity.getDaily().getData().size());
		return entity;
	}
}
