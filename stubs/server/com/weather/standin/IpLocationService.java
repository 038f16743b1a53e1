package com.weather.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stands in for an IP geolocation web service. GET /ip answers the table's place whose IP ranges
 * hold the caller's address (loopback included):
 * {"ip","country_code","country","city","latitude","longitude"}; 404 when no range holds it.
 */
final class IpLocationService implements HttpHandler {

	private final Places places;

	IpLocationService(Places places) {
		this.places = places;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InetAddress caller = exchange.getRemoteAddress().getAddress();
		Places.Place place = places.forAddress(caller);
		if (place == null) {
			StandInServer.reply(exchange, 404, "{\"error\":\"no place for " + caller.getHostAddress() + "\"}");
			return;
		}
		JsonObject json = new JsonObject();
		json.addProperty("ip", caller.getHostAddress());
		json.addProperty("country_code", place.countryCode);
		json.addProperty("country", place.country);
		json.addProperty("city", place.name);
		json.addProperty("latitude", place.lat);
		json.addProperty("longitude", place.lng);
		StandInServer.reply(exchange, 200, json.toString());
	}
}
