package com.weather.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a geocoding web service (a Google-style Geocoding API).
 * GET /geocode?latlng={lat},{lng} answers the nearest place of the table; GET /geocode?address={text}
 * the places whose name contains the text, ignoring case. Reply:
 * {"results":[{"formatted_address", "address_components":[{"long_name","short_name","types"}],
 * "geometry":{"location":{"lat","lng"}}}]} with locality, administrative_area_level_1 and country
 * components; results is empty when nothing matches.
 */
final class GeocodeService implements HttpHandler {

	private final Places places;

	GeocodeService(Places places) {
		this.places = places;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String latlng = parameter(exchange, "latlng");
		String address = parameter(exchange, "address");
		List<Places.Place> found;
		try {
			if (latlng != null) {
				String[] parts = latlng.split(",");
				Places.Place place = places.nearest(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
				found = place == null ? Collections.<Places.Place>emptyList() : Collections.singletonList(place);
			} else if (address != null) {
				// This matches table names by substring only, while Google geocodes any address
				// text.
				found = places.named(address);
			} else {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			// Bad requests get HTTP 400 here; Google answers 200 with status INVALID_REQUEST.
			StandInServer.reply(exchange, 400, "{\"error\":\"expected latlng={lat},{lng} or address={text}\"}");
			return;
		}
		JsonArray results = new JsonArray();
		for (Places.Place place : found) {
			results.add(result(place));
		}
		JsonObject root = new JsonObject();
		// No status field is sent, unlike Google's reply, which always has one, such as OK, or
		// ZERO_RESULTS for an empty list.
		root.add("results", results);
		StandInServer.reply(exchange, 200, root.toString());
	}

	private static JsonObject result(Places.Place place) {
		List<String> parts = new ArrayList<>();
		parts.add(place.name);
		if (!place.region.equals(place.name)) {
			parts.add(place.region);
		}
		parts.add(place.country);
		JsonArray components = new JsonArray();
		components.add(component(place.name, place.name, "locality"));
		components.add(component(place.region, place.region, "administrative_area_level_1"));
		components.add(component(place.country, place.countryCode, "country"));
		JsonObject location = new JsonObject();
		location.addProperty("lat", place.lat);
		location.addProperty("lng", place.lng);
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);

		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", String.join(", ", parts));
		result.add("address_components", components);
		result.add("geometry", geometry);
		return result;
	}

	private static JsonObject component(String longName, String shortName, String type) {
		JsonArray types = new JsonArray();
		types.add(type);
		types.add("political");
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		component.add("types", types);
		return component;
	}

	private static String parameter(HttpExchange exchange, String name) throws UnsupportedEncodingException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		}
		return null;
	}
}
