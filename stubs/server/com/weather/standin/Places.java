package com.weather.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The place table behind the stand-in servers (no real service of its own): one row per place of
 * places.tsv beside this file, tab-separated: name, region, country, country code, lat, lng, time
 * zone id, IP ranges (comma-separated CIDR blocks). The default table gives loopback to Hanoi.
 */
public final class Places {

	public static final class Place {
		public final String name, region, country, countryCode, timeZone;
		public final double lat, lng;
		private final String[] ranges;

		Place(String[] fields) {
			name = fields[0];
			region = fields[1];
			country = fields[2];
			countryCode = fields[3];
			lat = Double.parseDouble(fields[4]);
			lng = Double.parseDouble(fields[5]);
			timeZone = fields[6];
			ranges = fields[7].split(",");
		}

		boolean holds(InetAddress address) {
			byte[] ip = address.getAddress();
			for (String range : ranges) {
				String[] cidr = range.trim().split("/");
				byte[] net = parseIp(cidr[0]);
				int bits = Integer.parseInt(cidr[1]);
				if (net.length == ip.length && (bits == 0 || (toInt(net) ^ toInt(ip)) >>> (32 - bits) == 0)) {
					return true;
				}
			}
			return false;
		}
	}

	private final List<Place> places = new ArrayList<>();

	/** The default table, places.tsv. */
	public static Places load() {
		try (InputStream in = Places.class.getResourceAsStream("places.tsv")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A table in the format of places.tsv; lines starting with '#' are comments. */
	public static Places parse(String tsv) {
		Places table = new Places();
		for (String line : tsv.split("\n")) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				table.places.add(new Place(line.split("\t")));
			}
		}
		return table;
	}

	/** The place closest to the coordinates (degrees on a plane scaled by the latitude). */
	public Place nearest(double lat, double lng) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : places) {
			double d = distance(place, lat, lng);
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}

	/** Distance in degrees of latitude. */
	static double distance(Place place, double lat, double lng) {
		double dLng = Math.abs(place.lng - lng) % 360;
		dLng = Math.min(dLng, 360 - dLng) * Math.cos(Math.toRadians((place.lat + lat) / 2));
		return Math.hypot(place.lat - lat, dLng);
	}

	/** The places whose name contains the text, ignoring case. */
	public List<Place> named(String text) {
		List<Place> found = new ArrayList<>();
		for (Place place : places) {
			if (place.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				found.add(place);
			}
		}
		return found;
	}

	/** The place whose IP ranges hold the address, or null. */
	public Place forAddress(InetAddress address) {
		for (Place place : places) {
			if (place.holds(address)) {
				return place;
			}
		}
		return null;
	}

	private static byte[] parseIp(String text) {
		String[] parts = text.split("\\.");
		byte[] ip = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ip[i] = (byte) Integer.parseInt(parts[i]);
		}
		return ip;
	}

	private static int toInt(byte[] ip) {
		return (ip[0] & 0xff) << 24 | (ip[1] & 0xff) << 16 | (ip[2] & 0xff) << 8 | (ip[3] & 0xff);
	}
}
