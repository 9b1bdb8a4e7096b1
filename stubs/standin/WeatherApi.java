package standin;

import com.agiserver.helper.common.ConfigurationLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the third-party forecast service (FETCH_WEATHER_URL), which can't be had here. It
 * answers a POST of {"location":"<lat>,<lng>"} with a forecast computed from that location and
 * today's date: 7 daily entries from today (dt at noon) and 48 hourly entries from today's
 * midnight, in this machine's time zone. Icons are the codes of ICONS, which db/seed-weather.sql
 * holds in aw_conditions. A body it cannot read, or a location off the globe, gets "error": true.
 * Port: WEATHER_API_PORT.
 */
public class WeatherApi {

	/** From clear to stormy: sunny, mostly sunny, partly cloudy, mostly cloudy, cloudy, rain, thunderstorms. */
	static final int[] ICONS = { 32, 34, 30, 28, 26, 11, 4 };
	static final String[] MAIN = { "Clear", "Clear", "Clouds", "Clouds", "Clouds", "Rain", "Thunderstorm" };

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(ConfigurationLoader.getProperty("WEATHER_API_PORT")));
		System.out.println("weather API stand-in listening on 127.0.0.1:" + ConfigurationLoader.getProperty("WEATHER_API_PORT"));
	}

	/** Starts the listener on 127.0.0.1:port (0 picks a free port: see getAddress()). */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			try (InputStream is = exchange.getRequestBody()) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0;) {
					in.write(buf, 0, n);
				}
			}
			byte[] bytes = answer(in.toString("UTF-8")).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	static JSONObject answer(String body) {
		JSONObject result = new JSONObject();
		double lat = Double.NaN, lng = Double.NaN;
		try {
			String[] location = ((JSONObject) new JSONParser().parse(body)).get("location").toString().split(",");
			lat = Double.parseDouble(location[0].trim());
			lng = Double.parseDouble(location[1].trim());
		} catch (Exception e) {
			// left NaN: answered as an error below
		}
		if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
			result.put("error", true);
			result.put("message", "location not readable: " + body);
			return result;
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		long midnight = today.atStartOfDay(zone).toEpochSecond();
		JSONArray list = new JSONArray();
		JSONArray hourly = new JSONArray();
		for (int d = 0; d < 7; d++) {
			LocalDate day = today.plusDays(d);
			int sky = sky(lat, lng, day);
			JSONObject weather = new JSONObject();
			weather.put("icon", ICONS[sky]);
			weather.put("main", MAIN[sky]);
			JSONArray weathers = new JSONArray();
			weathers.add(weather);
			JSONObject temp = new JSONObject();
			temp.put("min", round(mean(lat, lng, day) - spread(sky)));
			temp.put("max", round(mean(lat, lng, day) + spread(sky)));
			JSONObject entry = new JSONObject();
			entry.put("dt", day.atStartOfDay(zone).toEpochSecond() + 12 * 3600);
			entry.put("weather", weathers);
			entry.put("temp", temp);
			list.add(entry);
		}
		for (int h = 0; h < 48; h++) {
			LocalDate day = today.plusDays(h / 24);
			int sky = sky(lat, lng, day);
			JSONObject hour = new JSONObject();
			hour.put("time", midnight + h * 3600L);
			hour.put("icon", ICONS[sky]);
			// warmest at 15:00, coolest at 03:00
			hour.put("temp", round(mean(lat, lng, day) + spread(sky) * Math.sin(2 * Math.PI * (h % 24 - 9) / 24)));
			hourly.add(hour);
		}
		JSONObject details = new JSONObject();
		details.put("list", list);
		details.put("hourlyForecast", hourly);
		JSONObject data = new JSONObject();
		data.put("weather_details", details);
		result.put("error", false);
		result.put("data", data);
		return result;
	}

	/** Index into ICONS: a wave over location and day. */
	private static int sky(double lat, double lng, LocalDate day) {
		double wave = Math.sin(lat * 3.1 + lng * 1.7 + day.toEpochDay() * 1.3);
		return (int) Math.min(ICONS.length - 1, Math.floor((wave + 1) / 2 * ICONS.length));
	}

	/** Day's mean temperature: cooler away from the equator, seasonal by hemisphere, a small daily wobble. */
	private static double mean(double lat, double lng, LocalDate day) {
		double season = Math.sin(2 * Math.PI * (day.getDayOfYear() - 110) / 365.0) * Math.signum(lat);
		return 30 - 0.4 * Math.abs(lat) + 10 * season * Math.abs(lat) / 45 + 2 * Math.sin(lng + day.toEpochDay());
	}

	/** Half the day's range: wide under clear skies, narrow under cloud and rain. */
	private static double spread(int sky) {
		return 7 - sky;
	}

	private static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}
}
