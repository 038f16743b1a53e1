/*
 * Gives the network tests one listener that records every success and error callback, in arrival
 * order, along with each success body. Tests hand it to a requester and call await to pump the
 * Robolectric main looper until enough callbacks have arrived.
 */
package com.weather.with.background.widget.network;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Records the callbacks of a requester, as "method type code/tag" lines and bodies by tag. */
class Replies implements NetworkListener, Response.ErrorListener {

	final List<String> calls = new ArrayList<>();
	final Map<String, String> bodies = new HashMap<>();

	@Override
	public void onNetworkSuccess(RequestType requestType, String response, String tag) {
		calls.add("success " + requestType + " " + tag);
		// A second success with the same tag replaces the body stored before it.
		bodies.put(tag, response);
	}

	@Override
	public void onNetworkError(RequestType requestType, int code, String message) {
		calls.add("error " + requestType + " " + code + " " + message);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		calls.add("onErrorResponse");
	}

	/** Runs the main looper until count callbacks arrived (at most 5 s). */
	Replies await(int count) throws InterruptedException {
		// Each pass sleeps so that replies from the network can come in, then idles the main
		// looper so that callbacks posted to it run. If count is never reached, await returns
		// quietly and the caller's assertions report what is missing.
		for (int i = 0; i < 250 && calls.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}
}
