package standin;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalnevia.common.DBConnectionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Stand-in for the operator's subscription back office (HOST_URL), which SmsSubReceiver asks on
 * SUB and UNSUB. The real one can't be had; this one listens on 127.0.0.1:SUBSCRIPTION_API_PORT
 * and works on the project's own tables (db.url):
 * - GET URL_FOR_SUBSCRIBE_USER?cellno=0...&subMode=..: an active subscriber row answers IS_SUB "Y".
 *   Otherwise the number is subscribed (sub_from = subMode): IS_SUB "R" when it has a row in
 *   subscriber_unsub (subscribed before; lang, name, channel, alerts and rates id are taken from the
 *   newest one), else "N" with province, district and srvc_id. The place comes from the
 *   operator's user base (telenor_user_base_location: location_name is the district, the site of
 *   that district gives province, tehsil, lat, lng); srvc_id is the crop of that location
 *   (location.crop_id, else DEFAULT_FOCUS_CROP_ID) as crops.crop_sms_text. A number the user base
 *   does not know is placed in punjab, district "unknown".
 * - GET URL_FOR_UNSUBSCRIBE_USER?cellno=..&unSubMode=..: the active subscriber row is moved to
 *   subscriber_unsub (unsub_from = unSubMode) and help_requests cleared: responseCode 100; no
 *   active row: responseCode 100 with IS_SUB "N".
 * Every answer is JSON with Status "100"; a malformed cellno gets Status "400", a database failure
 * "500", each with a message.
 */
public class SubscriptionApi {

	private static final Logger logger = Logger.getLogger(SubscriptionApi.class);

	public static void main(String[] args) throws IOException {
		start(Integer.valueOf(ConfigurationLoader.getProperty("SUBSCRIPTION_API_PORT")));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ConfigurationLoader.getProperty("URL_FOR_SUBSCRIBE_USER"), exchange -> handle(exchange, true));
		server.createContext(ConfigurationLoader.getProperty("URL_FOR_UNSUBSCRIBE_USER"), exchange -> handle(exchange, false));
		server.start();
		logger.info("Subscription API on port " + port);
		return server;
	}

	private static void handle(HttpExchange exchange, boolean subscribe) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String cellno = params.get("cellno");
		JSONObject answer = new JSONObject();
		answer.put("Status", "100");
		if (cellno == null || !cellno.matches("0\\d{10}")) {
			answer.put("Status", "400");
			answer.put("message", "cellno must be 0 and 10 digits: " + cellno);
		} else {
			Connection conn = null;
			try {
				conn = DBConnectionManager.getInstance().getConnection();
				if (subscribe) {
					subscribe(conn, cellno, params.get("subMode"), answer);
				} else {
					unsubscribe(conn, cellno, params.get("unSubMode"), answer);
				}
			} catch (Exception e) {
				logger.error(cellno + " request failed", e);
				answer.put("Status", "500");
				answer.put("message", "Database failure: " + e.getMessage());
			} finally {
				DBHelper.getInstance().close(conn);
			}
		}
		logger.info(exchange.getRequestURI() + " -> " + answer.toJSONString());
		byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void subscribe(Connection conn, String cellno, String mode, JSONObject answer) throws Exception {
		DBHelper db = DBHelper.getInstance();
		if (db.firstRow("SELECT cellno FROM subscriber WHERE cellno = ? AND is_active = 1", conn, cellno) != null) {
			answer.put("IS_SUB", "Y");
			return;
		}
		Map<String, Object> old = db.firstRow("SELECT * FROM subscriber_unsub WHERE cellno = ? ORDER BY id DESC LIMIT 1", conn, cellno);
		Map<String, Object> place = db.firstRow("SELECT b.location_id, b.location_name, s.province, s.tehsil, s.lat, s.lng, l.crop_id "
				+ "FROM telenor_user_base_location b LEFT JOIN location l ON l.id = b.location_id "
				+ "LEFT JOIN site s ON s.district = b.location_name WHERE b.cellno = ? ORDER BY b.id DESC, s.id LIMIT 1", conn, cellno);
		Object locationId = place == null ? -100 : place.get("location_id");
		Object cropId = place == null || place.get("crop_id") == null ? Integer.valueOf(ConfigurationLoader.getProperty("DEFAULT_FOCUS_CROP_ID")) : place.get("crop_id");
		Object cropText = db.singleResult("SELECT crop_sms_text FROM crops WHERE id = ?", conn, cropId);
		String srvcId = cropText == null || cropText.toString().isEmpty() ? cropId.toString() : cropText.toString();
		String district = place == null || place.get("location_name") == null ? "unknown" : place.get("location_name").toString();
		String province = place == null || place.get("province") == null ? "punjab" : place.get("province").toString();
		String alerts = pick(old, "alerts_type", ConfigurationLoader.getProperty("DEFAULT_MORNING_EVENING_ALERT_TYPE"));
		String channel = pick(old, "channel", "BOTH");
		// An inactive leftover row gives way to the new one.
		db.executeDml("DELETE FROM subscriber WHERE cellno = ?", conn, cellno);
		db.executeDml("INSERT INTO subscriber (cellno, sub_dt, last_sub_dt, last_call_dt, lang, is_active, status, sub_from, sub_name, "
				+ "province, district, tehsil, lat, lng, srvc_id, location_id, crop_focus_id, channel, bc_mode, alert_type, alerts_type, "
				+ "crop_rates_id, charging_attempt) VALUES (?, NOW(), NOW(), NOW(), ?, 1, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
				conn, cellno, pick(old, "lang", "1"), mode, pick(old, "sub_name", "zamendar_sahab"), province, district,
				place == null ? null : place.get("tehsil"), place == null ? null : place.get("lat"), place == null ? null : place.get("lng"),
				srvcId, locationId, cropId, channel, channel, alerts, alerts, pick(old, "crop_rates_id", ConfigurationLoader.getProperty("DEFAULT_CROPS_RATES_ID")));
		answer.put("IS_SUB", old != null ? "R" : "N");
		answer.put("province", province);
		answer.put("district", district);
		answer.put("srvc_id", srvcId);
	}

	private static void unsubscribe(Connection conn, String cellno, String mode, JSONObject answer) throws Exception {
		DBHelper db = DBHelper.getInstance();
		int moved = db.executeDml("INSERT INTO subscriber_unsub (cellno, sub_dt, unsub_dt, lang, last_call_dt, is_active, sub_from, "
				+ "last_billed_date, expiry_date, charging_attempt, charging_dt, response, sub_name, crop_focus_id, location_id, crop_mix, "
				+ "fruit_mix, channel, dial_count, unsub_from, crop_rates_id, alerts_type) SELECT cellno, sub_dt, NOW(), lang, last_call_dt, "
				+ "is_active, sub_from, last_billed_date, expiry_date, charging_attempt, charging_dt, response, sub_name, crop_focus_id, "
				+ "location_id, crop_mix, fruit_mix, channel, dial_count, ?, crop_rates_id, alerts_type FROM subscriber "
				+ "WHERE cellno = ? AND is_active = 1", conn, mode, cellno);
		answer.put("responseCode", 100);
		if (moved > 0) {
			db.executeDml("DELETE FROM subscriber WHERE cellno = ?", conn, cellno);
			db.executeDml("DELETE FROM help_requests WHERE cellno = ?", conn, cellno);
		} else {
			answer.put("IS_SUB", "N");
		}
	}

	private static String pick(Map<String, Object> row, String key, String otherwise) {
		return row != null && row.get(key) != null ? row.get(key).toString() : otherwise;
	}
}
