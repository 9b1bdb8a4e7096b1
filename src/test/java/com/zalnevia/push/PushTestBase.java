package com.zalnevia.push;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.FakeHttpServer;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.common.HexCodeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

/**
 * Shared setup of the push tests: Kannel's sendsms and status pages stand-ins, the settings that
 * point at them (restored afterwards), and the rows of the push tests' number range (subscriber
 * 0305xxxxxxx, send_sms* 92305xxxxxxx, aw_daily_weather lat 35.x) removed before each test.
 */
public abstract class PushTestBase {

	protected FakeHttpServer sms;
	protected FakeHttpServer kannel;
	private final Map<String, String> saved = new HashMap<String, String>();
	/** What ended a thread, e.g. a sending thread, during the test: nothing may. */
	private final List<Throwable> died = Collections.synchronizedList(new ArrayList<Throwable>());
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUpKannelAndRows() throws Exception {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		sms = new FakeHttpServer(202, "0: Accepted for delivery");
		kannel = new FakeHttpServer(200, "<gateway><status>running</status><storesize>3</storesize></gateway>");
		String user = "/cgi-bin/sendsms?username=zalnevia&password=zalnevia";
		set("SMS_URL", sms.url() + user + "&charset=UTF-8&coding=2");
		set("SMS_URL_WITHOUT_UTF_8", sms.url() + user + "&charset=UTF-16BE&coding=2");
		set("KANNEL_STATUS_BASE_URL", kannel.url());
		set("KANNEL_MAX_STORE_SIZE", "1000");
		set("TEST_ENV", "1");
		set("MAX_SUBSCRIBERS_IN_ONE_THREAD", "2");
		TestDb.exec("DELETE FROM subscriber WHERE cellno LIKE '0305%'",
				"DELETE FROM send_sms WHERE cellno LIKE '92305%'",
				"DELETE FROM send_sms_gb WHERE cellno LIKE '92305%'",
				"DELETE FROM send_sms_kpk WHERE cellno LIKE '92305%'",
				"DELETE FROM send_sms_sindh WHERE cellno LIKE '92305%'",
				"DELETE FROM sub_daily_usage_stats WHERE cellno LIKE '0305%'",
				"DELETE FROM service_usage_stats WHERE cellno LIKE '0305%'",
				"DELETE FROM receive_sms_log WHERE msisdn LIKE '92305%'",
				"DELETE FROM aw_daily_weather WHERE lat >= 35 AND lat < 36");
	}

	@After
	public void restore() throws Exception {
		sms.close();
		kannel.close();
		for (Map.Entry<String, String> e : saved.entrySet()) {
			TestSettings.set(e.getKey(), e.getValue());
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals("threads ended by an exception", Collections.emptyList(), died);
	}

	/** Overrides a setting for this test; the file's value comes back after it. */
	protected void set(String key, String value) throws Exception {
		if (!saved.containsKey(key)) {
			saved.put(key, ConfigurationLoader.getProperty(key));
		}
		TestSettings.set(key, value);
	}

	/** A subscriber of this range: cellno 0305000 + n, active, located, alerts 500 by SMS. */
	protected static String subscriber(int n, String province, String district) throws Exception {
		String cellno = "0305000" + n;
		TestDb.exec("INSERT INTO subscriber (cellno, sub_dt, last_sub_dt, is_active, status, province, district, tehsil,"
				+ " lat, lng, srvc_id, channel, bc_mode, alert_type) VALUES ('" + cellno + "', now(), now(), 1, 1, '"
				+ province + "', " + (district == null ? "NULL" : "'" + district + "'") + ", 'tehsil', 35." + n
				+ ", 74." + n + ", 'wheat', 'SMS', 'SMS', 500)");
		return cellno;
	}

	/** A pending row of today in a send_sms* table: 92305000 + n at lat 35.n / lng 74.n. */
	protected static void queued(String table, int type, int n) throws Exception {
		TestDb.exec("INSERT INTO " + table + " (cellno, type, dt, status, district, tehsil, lat, lng) VALUES ('92305000" + n
				+ "', " + type + ", now(), -100, 'district', 'tehsil', 35." + n + ", 74." + n + ")");
	}

	/**
	 * Rows that a push of type's rows must leave alone, queued after one of its rows so that they
	 * lie in its batch's id range: 92305990001 of another type, 92305990002 of yesterday, both
	 * pending, and 92305990003, already sent.
	 */
	protected static void inRange(String table, int type, int otherType) throws Exception {
		TestDb.exec("INSERT INTO " + table + " (cellno, type, dt, status) VALUES ('92305990001', " + otherType + ", now(), -100),"
				+ " ('92305990002', " + type + ", now() - INTERVAL 1 DAY, -100)",
				"INSERT INTO " + table + " (cellno, type, dt, send_dt, status) VALUES ('92305990003', " + type + ", now(), '2000-01-01 10:00:00', 100)");
	}

	/** The rows of inRange as it queued them. */
	protected static void assertInRangeLeftAlone(String table) throws Exception {
		assertEquals(Arrays.asList("92305990001 -100 -", "92305990002 -100 -", "92305990003 100 2000-01-01 10:00:00"),
				column("SELECT concat_ws(' ', cellno, status, ifnull(send_dt, '-')) FROM " + table + " WHERE cellno LIKE '9230599%'"));
	}

	/** Today's weather SMS (hex as HexCodeHelper makes it) for lat 35.n / lng 74.n. */
	protected static void weather(String province, String awType, int n) throws Exception {
		TestDb.exec("INSERT INTO aw_daily_weather (date, province, district, tehsil, lat, lng, hex_sms_text, aw_type)"
				+ " VALUES (curdate(), '" + province + "', 'district', 'tehsil', 35." + n + ", 74." + n + ", '" + HexCodeHelper.getHexacode("Weather " + n) + "', "
				+ (awType == null ? "NULL" : "'" + awType + "'") + ")");
	}

	/** "to text" of each SMS that reached the sendsms stand-in for this range. */
	protected List<String> sent() {
		List<String> out = new ArrayList<String>();
		Pattern p = Pattern.compile("[?&]to=(92305\\d+)&.*[?&]text=([^&]*)");
		synchronized (sms.requests) {
			for (String r : sms.requests) {
				Matcher m = p.matcher(r);
				if (m.find()) {
					out.add(m.group(1) + " " + m.group(2));
				}
			}
		}
		Collections.sort(out);
		return out;
	}

	/** Waits (at most 15 s) until count(*) of the query is n, for the sending threads. */
	protected static void await(long n, String countSql) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!Long.valueOf(n).equals(TestDb.value(countSql)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(countSql, n, TestDb.value(countSql));
	}

	/** The SMS "to text" of the subscribers from..to whose weather text is "Weather n". */
	protected static List<String> expected(int from, int to) {
		List<String> out = new ArrayList<String>();
		for (int n = from; n <= to; n++) {
			out.add("92305000" + n + " " + HexCodeHelper.getHexacode("Weather " + n).toUpperCase());
		}
		return out;
	}

	/** The first column of the rows, in its order. */
	protected static List<Object> column(String sql) throws Exception {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> row : TestDb.rows(sql + " ORDER BY 1")) {
			out.add(row.values().iterator().next());
		}
		return out;
	}
}
