package com.weather.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The app's servers on one loopback port, plain JDK HTTP: the forecast service (/forecast/...),
 * the geocoding service (/geocode) and the IP geolocation service (/ip), all answering from one
 * place table. Other paths get 404.
 * A test starts it on the port of the app's base URL with
 * {@code StandInServer.start(context.getString(R.string.server_url))} and ends it with
 * {@link #stop()}; {@link #main} runs it on its own.
 */
public final class StandInServer {

	private final HttpServer server;

	private StandInServer(int port, Places places) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/forecast/", new ForecastService(places));
		server.createContext("/geocode", new GeocodeService(places));
		server.createContext("/ip", new IpLocationService(places));
		server.start();
	}

	/** Starts on the port of the base URL (e.g. "http://127.0.0.1:8321/") with the default table. */
	public static StandInServer start(String baseUrl) throws IOException {
		return start(URI.create(baseUrl).getPort(), Places.load());
	}

	/** Starts on the port with the given table. */
	public static StandInServer start(int port, Places places) throws IOException {
		return new StandInServer(port, places);
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs until the process ends, on the port given as the first argument (default 8321). */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8321, Places.load());
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
