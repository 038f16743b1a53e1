package com.weather.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Stands in for the weather forecast web service (a Dark Sky-style forecast API).
 * GET /forecast/{lat},{lng} answers for now; /forecast/{lat},{lng},{unixSeconds} for that time, with
 * the hours and days from the start of its day. The reply has latitude, longitude, timezone, offset
 * (hours), currently, hourly.data (48 hours) and daily.data (8 days) in Fahrenheit, mph,
 * inches/hour, mbar, fractions 0..1 and unix seconds. Every value is computed from the coordinates
 * and the time (latitude, season, hour of day, sun position, and a variation hashed from the
 * rounded coordinates and the hour or day), so the same request gets the same answer.
 */
final class ForecastService implements HttpHandler {

	private static final double SYNODIC_MONTH = 29.530588853;
	private static final long NEW_MOON_2000 = 947182440L;

	private final Places places;

	ForecastService(Places places) {
		this.places = places;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body;
		try {
			String[] parts = exchange.getRequestURI().getPath().substring("/forecast/".length()).split(",");
			double lat = Double.parseDouble(parts[0]);
			double lng = Double.parseDouble(parts[1]);
			boolean atTime = parts.length > 2;
			long time = atTime ? Long.parseLong(parts[2]) : System.currentTimeMillis() / 1000;
			body = forecast(lat, lng, time, atTime).toString();
		} catch (RuntimeException e) {
			StandInServer.reply(exchange, 400, "{\"error\":\"expected /forecast/{lat},{lng}[,{time}]\"}");
			return;
		}
		StandInServer.reply(exchange, 200, body);
	}

	private JsonObject forecast(double lat, double lng, long time, boolean fromDayStart) {
		ZoneId zone = ZoneId.of(zoneId(lat, lng));
		ZonedDateTime at = Instant.ofEpochSecond(time).atZone(zone);
		LocalDate day = at.toLocalDate();

		JsonObject root = new JsonObject();
		root.addProperty("latitude", lat);
		root.addProperty("longitude", lng);
		root.addProperty("timezone", zone.getId());
		root.addProperty("offset", at.getOffset().getTotalSeconds() / 3600.0);
		root.add("currently", new Sample(lat, lng, time, zone).toJson(false));

		// Given a time, the hours start at that local midnight and run for 48, and the days run 8
		// from that date. The real service answers a time with only that day's 24 hours and one
		// daily point.
		long hour = fromDayStart ? day.atStartOfDay(zone).toEpochSecond() : at.truncatedTo(ChronoUnit.HOURS).toEpochSecond();
		JsonArray hours = new JsonArray();
		for (int i = 0; i < 48; i++) {
			hours.add(new Sample(lat, lng, hour + i * 3600L, zone).toJson(true));
		}
		JsonArray days = new JsonArray();
		for (int i = 0; i < 8; i++) {
			days.add(day(lat, lng, day.plusDays(i), zone));
		}
		root.add("hourly", block(hours));
		root.add("daily", block(days));
		return root;
	}

	/**
	 * Blocks hold only data, while the real service's blocks may also carry a summary and an icon.
	 */
	private static JsonObject block(JsonArray data) {
		JsonObject block = new JsonObject();
		block.add("data", data);
		return block;
	}

	/** The zone of a table place within about 300 km, else the whole-hour zone of the longitude. */
	private String zoneId(double lat, double lng) {
		Places.Place place = places.nearest(lat, lng);
		if (place != null && Places.distance(place, lat, lng) < 3) {
			return place.timeZone;
		}
		// Away from table places the zone is a whole-hour Etc zone, not the place's real zone. Etc
		// names flip the sign, so lng 105.8 rounds to 7 and gives Etc/GMT-7, which is UTC+7.
		long hours = Math.round(lng / 15);
		return hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
	}

	/** The day's extremes over its 24 hours; the other values from its wettest hour, else 14:00. */
	private static JsonObject day(double lat, double lng, LocalDate date, ZoneId zone) {
		long start = date.atStartOfDay(zone).toEpochSecond();
		Sample main = new Sample(lat, lng, start + 14 * 3600L, zone);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, apparentMax = -Double.MAX_VALUE;
		for (int h = 0; h < 24; h++) {
			Sample s = new Sample(lat, lng, start + h * 3600L, zone);
			min = Math.min(min, s.temperature);
			max = Math.max(max, s.temperature);
			apparentMax = Math.max(apparentMax, s.apparent);
			if (s.precipIntensity > main.precipIntensity) {
				main = s;
			}
		}
		JsonObject json = main.toJson(true);
		String summary = main.summary;
		json.addProperty("time", start);
		// Daily text is built from one hour's label, so "Light Rain" becomes "Light rain
		// throughout the day.", not the real service's written daily summary.
		json.addProperty("summary", summary.charAt(0) + summary.substring(1).toLowerCase(Locale.ROOT) + " throughout the day.");
		json.addProperty("icon", main.icon.replace("-night", "-day"));
		json.addProperty("sunriseTime", main.sunrise);
		json.addProperty("sunsetTime", main.sunset);
		json.addProperty("moonPhase", round(((main.time - NEW_MOON_2000) / 86400.0 / SYNODIC_MONTH % 1 + 1) % 1, 2));
		json.addProperty("temperatureMin", round(min, 2));
		json.addProperty("temperatureMax", round(max, 2));
		json.addProperty("apparentTemperatureMax", round(apparentMax, 2));
		json.remove("temperature");
		json.remove("apparentTemperature");
		return json;
	}

	/** The conditions at one place and time. */
	private static final class Sample {
		final long time, sunrise, sunset;
		final double temperature, apparent, dewPoint, humidity, pressure, windSpeed, windBearing, cloudCover;
		final double precipIntensity, precipProbability, ozone;
		final String precipType, summary, icon;

		Sample(double lat, double lng, long time, ZoneId zone) {
			this.time = time;
			ZonedDateTime local = Instant.ofEpochSecond(time).atZone(zone);
			long hourSlot = Math.floorDiv(time, 3600L);
			long daySlot = local.toLocalDate().toEpochDay();
			double hourOfDay = local.getHour() + local.getMinute() / 60.0;
			int dayOfYear = local.getDayOfYear();

			cloudCover = clamp(0.65 * noise(lat, lng, daySlot, 3) + 0.35 * noise(lat, lng, hourSlot, 4));
			double absLat = Math.abs(lat);
			double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25) * (lat >= 0 ? 1 : -1);
			double celsius = 28 - 0.45 * Math.max(0, absLat - 15) + 0.3 * absLat * season
					+ 4.5 * (1 - 0.5 * cloudCover) * Math.cos(2 * Math.PI * (hourOfDay - 15) / 24)
					+ 6 * (noise(lat, lng, daySlot, 1) - 0.5) + 1.5 * (noise(lat, lng, hourSlot, 2) - 0.5);
			temperature = celsius * 9 / 5 + 32;
			humidity = Math.min(0.99, clamp(0.35 + 0.45 * cloudCover + 0.15 * noise(lat, lng, hourSlot, 5) + (absLat < 25 ? 0.1 : 0)));
			double gamma = Math.log(humidity) + 17.62 * celsius / (243.12 + celsius);
			dewPoint = 243.12 * gamma / (17.62 - gamma) * 9 / 5 + 32;
			precipProbability = clamp((cloudCover - 0.55) / 0.45 * (0.6 + 0.4 * noise(lat, lng, hourSlot, 6)));
			precipIntensity = precipProbability >= 0.5 ? (precipProbability - 0.45) * 0.2 : 0;
			// This is set even when precipIntensity is 0, whereas the real service leaves
			// precipType out then.
			precipType = temperature <= 30 ? "snow" : temperature <= 35 ? "sleet" : "rain";
			windSpeed = 1 + 10 * noise(lat, lng, daySlot, 7) + 5 * noise(lat, lng, hourSlot, 8);
			windBearing = (360 * noise(lat, lng, daySlot, 9) + 40 * noise(lat, lng, hourSlot, 10)) % 360;
			pressure = 1016 - 14 * cloudCover + 6 * (noise(lat, lng, daySlot, 11) - 0.5);
			ozone = 250 + 80 * noise(lat, lng, daySlot, 12) + 10 * noise(lat, lng, hourSlot, 13);
			if (temperature >= 80 && humidity >= 0.4) {
				apparent = temperature + (humidity - 0.4) * 15;
			} else if (temperature <= 50) {
				apparent = temperature - 0.5 * windSpeed;
			} else {
				apparent = temperature;
			}

			// Sunrise and sunset of the local day: solar declination and hour angle, solar noon
			// shifted by the longitude against the zone's offset (equation of time left out).
			long dayStart = local.toLocalDate().atStartOfDay(zone).toEpochSecond();
			double offsetHours = local.getOffset().getTotalSeconds() / 3600.0;
			double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365);
			double cosOmega = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
			double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosOmega)))) / 15;
			double noon = 12 + offsetHours - lng / 15;
			sunrise = dayStart + Math.round((noon - halfDay) * 3600);
			sunset = dayStart + Math.round((noon + halfDay) * 3600);
			boolean day = time >= sunrise && time < sunset;

			if (precipIntensity > 0) {
				summary = precipType.equals("snow") ? "Snow" : precipType.equals("sleet") ? "Sleet"
						: precipIntensity < 0.05 ? "Light Rain" : "Rain";
				icon = precipType;
			} else if (windSpeed >= 14) {
				summary = "Windy";
				icon = "wind";
			} else if (humidity >= 0.92) {
				summary = "Foggy";
				icon = "fog";
			} else if (cloudCover < 0.2) {
				summary = "Clear";
				icon = day ? "clear-day" : "clear-night";
			} else if (cloudCover < 0.8) {
				summary = cloudCover < 0.5 ? "Partly Cloudy" : "Mostly Cloudy";
				icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
			} else {
				summary = "Overcast";
				icon = "cloudy";
			}
		}

		JsonObject toJson(boolean withOzone) {
			JsonObject json = new JsonObject();
			json.addProperty("time", time);
			json.addProperty("summary", summary);
			json.addProperty("icon", icon);
			json.addProperty("precipIntensity", round(precipIntensity, 3));
			json.addProperty("precipProbability", round(precipProbability, 2));
			json.addProperty("precipType", precipType);
			json.addProperty("temperature", round(temperature, 2));
			json.addProperty("apparentTemperature", round(apparent, 2));
			json.addProperty("dewPoint", round(dewPoint, 2));
			json.addProperty("humidity", round(humidity, 2));
			json.addProperty("pressure", round(pressure, 1));
			json.addProperty("windSpeed", round(windSpeed, 2));
			json.addProperty("windBearing", Math.round(windBearing));
			json.addProperty("cloudCover", round(cloudCover, 2));
			if (withOzone) {
				json.addProperty("ozone", round(ozone, 1));
			}
			return json;
		}
	}

	/** A value in [0, 1) fixed by the coordinates (to 0.01 degree), a time slot and a salt. */
	private static double noise(double lat, double lng, long slot, int salt) {
		long z = Math.round(lat * 100) * 0x9E3779B97F4A7C15L + Math.round(lng * 100) * 0xC2B2AE3D27D4EB4FL
				+ slot * 0x165667B19E3779F9L + salt * 0x27D4EB2F165667C5L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		z ^= z >>> 31;
		return (z >>> 11) / (double) (1L << 53);
	}

	private static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}

	private static double round(double value, int decimals) {
		double scale = Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}
}
