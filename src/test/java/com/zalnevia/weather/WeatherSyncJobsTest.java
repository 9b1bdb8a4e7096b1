/*
 * Runs the three weather sync jobs (all sites, failed sites only, GB only) against a weather API
 * server started on a free port, and against local fake servers serving forecasts built in
 * forecast(). Before each test, sites 4001 to 4003 are reseeded and their log and weather rows
 * cleared, so every count refers only to this test's work. A site ends with status 100 when synced
 * and 200 when its answer is an error or non-200. A synced site gets one day row in
 * aw_daily_weather (hrs NULL), hourly rows, and a site_update_log row. Each pass must also shut
 * down its worker threads.
 */
package com.zalnevia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.agiserver.helper.common.ConfigurationLoader;
import com.sun.net.httpserver.HttpServer;
import com.zalnevia.FakeHttpServer;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.common.HexCodeHelper;
import com.zalnevia.job.UpdateFailedSitesScheduler;
import com.zalnevia.job.UpdateGBWeatherForEvening;
import com.zalnevia.job.UpdateWeatherScheduler;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WeatherApi;

/**
 * The three weather sync jobs against the weather API stand-in (started here on a free port), on
 * sites 4001 (punjab), 4002 (gb) and 4003 (a location the API answers with an error).
 */
public class WeatherSyncJobsTest {

	private static HttpServer api;
	/**
	 * Read once when the class loads, so that restore() can put the configured value back after
	 * each test.
	 */
	private static final String URL = ConfigurationLoader.getProperty("FETCH_WEATHER_URL");

	@BeforeClass
	public static void startApi() throws Exception {
		// Port 0 lets the system choose a free port; sites() reads the chosen port back from the
		// server's address.
		api = WeatherApi.start(0);
	}

	@AfterClass
	public static void stopApi() {
		api.stop(0);
	}

	@Before
	public void sites() throws Exception {
		TestSettings.set("FETCH_WEATHER_URL", "http://127.0.0.1:" + api.getAddress().getPort() + "/forecast");
		// The range 34.000000 to 34.099999 covers the latitudes of all three sites, so weather
		// rows left over from an earlier test are removed.
		TestDb.exec("DELETE FROM site WHERE id BETWEEN 4000 AND 4999", "DELETE FROM site_update_log WHERE site_id BETWEEN 4000 AND 4999",
				"DELETE FROM aw_daily_weather WHERE lat BETWEEN 34.000000 AND 34.099999",
				"INSERT INTO site (id, name, province, district, tehsil, lat, lng, status) VALUES"
						+ " (4001, 'S4001', 'punjab', 'Lahore', 'Raiwind', 34.010001, 73.010001, 100),"
						+ " (4002, 'S4002', 'gb', 'Gilgit', 'Danyor', 34.020002, 74.020002, 100),"
						+ " (4003, 'S4003', 'punjab', 'Kasur', 'Chunian', 34.030003, 200.000000, 100)");
	}

	@After
	public void restore() throws Exception {
		TestSettings.set("FETCH_WEATHER_URL", URL);
	}

	@Test
	public void syncWeatherFromApiUpdatesEverySite() throws Exception {
		new UpdateWeatherScheduler().syncWeatherFromAPI();
		// Punjab's day row is expected with aw_type "100" and GB's with "200".
		assertSynced(4001, "34.010001", "100");
		assertSynced(4002, "34.020002", "200");
		// Site 4003 fails: the API's error body is logged in response_txt and no weather row is
		// written for its latitude.
		assertEquals(200, status(4003));
		assertTrue(log(4003).get("response_txt").toString().contains("\"error\":true"));
		assertEquals(0L, TestDb.value("SELECT count(*) FROM aw_daily_weather WHERE lat = 34.030003"));
		assertPoolThreadsEnded();
	}

	@Test
	public void syncFailedSitesRetriesOnlyStatus200() throws Exception {
		// Only the sites marked 200 are retried: 4001 recovers, 4003 fails again, and 4002 is left
		// untouched, with no log row.
		TestDb.exec("UPDATE site SET status = 200 WHERE id IN (4001, 4003)");
		new UpdateFailedSitesScheduler().syncFailedSitesWeatherFromAPI();
		assertSynced(4001, "34.010001", "100");
		assertEquals(200, status(4003));
		assertEquals(100, status(4002));
		assertEquals(0L, TestDb.value("SELECT count(*) FROM site_update_log WHERE site_id = 4002"));
		assertPoolThreadsEnded();
	}

	@Test
	public void syncGbWeatherUpdatesOnlyGbSitesAndRunsAgain() throws Exception {
		new UpdateGBWeatherForEvening().syncGBWeatherFromAPI();
		// The second run adds a second log row, but the day row count must stay at 1, so a rerun
		// replaces the day's row instead of adding one.
		new UpdateGBWeatherForEvening().syncGBWeatherFromAPI();
		assertSynced(4002, "34.020002", "200");
		assertEquals(2L, TestDb.value("SELECT count(*) FROM site_update_log WHERE site_id = 4002 AND response_dt IS NOT NULL"));
		assertEquals(0L, TestDb.value("SELECT count(*) FROM site_update_log WHERE site_id IN (4001, 4003)"));
		assertEquals(1L, TestDb.value("SELECT count(*) FROM aw_daily_weather WHERE lat = 34.020002 AND hrs IS NULL"));
		assertPoolThreadsEnded();
	}

	/** The SMS pairs each named weekday with that day's forecast; a non-200 answer marks the site failed. */
	@Test
	public void smsTextFollowsTheForecastAndBadAnswerFailsTheSite() throws Exception {
		long noon = noon();
		int[] hours = new int[24];
		Arrays.fill(hours, 15);
		try (FakeHttpServer weather = new FakeHttpServer(200, forecast(noon, true, hours)); FakeHttpServer broken = new FakeHttpServer(500, "down")) {
			TestSettings.set("FETCH_WEATHER_URL", weather.url());
			new UpdateGBWeatherForEvening().syncGBWeatherFromAPI();
			// The job posts the site's "lat,lng" in a JSON body; the fake server records the path
			// and the body separated by a space.
			assertTrue(weather.requests.contains("/ {\r\n\"location\":\"34.020002,74.020002\"\r\n}"));
			// Today's min 10.4 and max 20.6 appear as 10-21, so the temperatures are rounded; days
			// 2 to 4 are named by weekday, day 1 is "Tomorrow".
			String sms = "Weather today: Sunny, 10-21C. Tomorrow: Mostly sunny. " + day(noon, 2) + ": Partly cloudy. " + day(noon, 3)
					+ ": Mostly cloudy. " + day(noon, 4) + ": Cloudy.";
			Map<String, Object> row = TestDb.rows("SELECT * FROM aw_daily_weather WHERE lat = 34.020002 AND hrs IS NULL").get(0);
			assertEquals(sms, row.get("sms_text"));
			assertEquals("30 partly_cloudy.wav 4 thunderstorms.wav", row.get("future_file_id_2") + " " + row.get("future_file_name_2") + " "
					+ row.get("future_file_id_6") + " " + row.get("future_file_name_6"));
			// Every hourly entry carries icon 11, so all hourly rows must share the same
			// now_file_id.
			assertEquals("11", TestDb.value("SELECT GROUP_CONCAT(DISTINCT now_file_id) FROM aw_daily_weather WHERE lat = 34.020002 AND hrs IS NOT NULL"));

			TestSettings.set("FETCH_WEATHER_URL", broken.url());
			new UpdateGBWeatherForEvening().syncGBWeatherFromAPI();
			// A 500 answer marks the site failed and logs a body containing that status.
			assertEquals(200, status(4002));
			assertTrue(log(4002).get("response_txt").toString().contains("\"STATUS\":500"));
		}
	}

	/** Without a max for today, the day's max is the warmest of today's hourly entries. */
	@Test
	public void maxTemperatureWithoutOneForTodayIsTodaysWarmestHour() throws Exception {
		int[] hours = new int[48];
		for (int h = 0; h < 48; h++) {
			// Today's hours (0 to 23) are 15 except hour 15 at 31; tomorrow's are 35, so a max of
			// 31 shows that only today's hours were used.
			hours[h] = h == 15 ? 31 : h < 24 ? 15 : 35;
		}
		try (FakeHttpServer weather = new FakeHttpServer(200, forecast(noon(), false, hours))) {
			TestSettings.set("FETCH_WEATHER_URL", weather.url());
			new UpdateGBWeatherForEvening().syncGBWeatherFromAPI();
			assertEquals("31", TestDb.value("SELECT max_temp FROM aw_daily_weather WHERE lat = 34.020002 AND hrs IS NULL"));
			assertEquals("31", log(4002).get("max_temp"));
		}
	}

	/** The SMS's hex text (%XX%XX per UCS-2 unit): a ';' of the text is a character, the ';' of an entity ends it. */
	@Test
	public void hexTextKeepsASemicolonOfTheText() {
		assertEquals("%00%52%00%3b%00%20%06%27%00%3b", HexCodeHelper.getHexacode("R; &#1575;;"));
	}

	private static long noon() {
		// Epoch seconds of today's start in the system zone plus 12 hours, so day offsets land on
		// noon of each date.
		ZoneId zone = ZoneId.systemDefault();
		return LocalDate.now(zone).atStartOfDay(zone).toEpochSecond() + 12 * 3600;
	}

	/**
	 * The API's answer: 7 days from today (day d: icon of sunny to thunderstorms, min 10.4 + d, max
	 * 20.6 + d, today without max unless todayMax) and hourly entries from today's midnight.
	 */
	private static String forecast(long noon, boolean todayMax, int[] hourTemps) {
		int[] icons = { 32, 34, 30, 28, 26, 11, 4 };
		StringBuilder list = new StringBuilder(), hours = new StringBuilder();
		for (int d = 0; d < 7; d++) {
			// Each day's dt is noon plus d days; day 0 has no max unless todayMax is set, which
			// forces the job to derive one.
			list.append(d > 0 ? "," : "").append("{\"dt\":").append(noon + d * 86400).append(",\"weather\":[{\"icon\":").append(icons[d])
					.append(",\"main\":\"x\"}],\"temp\":{\"min\":").append(10.4 + d).append(d > 0 || todayMax ? ",\"max\":" + (20.6 + d) : "").append("}}");
		}
		for (int h = 0; h < hourTemps.length; h++) {
			// The first hourly entry is at noon minus 12 hours, that is today's midnight, with one
			// entry per hour after it.
			hours.append(h > 0 ? "," : "").append("{\"time\":").append(noon - 12 * 3600 + h * 3600).append(",\"icon\":11,\"temp\":").append(hourTemps[h]).append("}");
		}
		return "{\"error\":false,\"data\":{\"weather_details\":{\"list\":[" + list + "],\"hourlyForecast\":[" + hours + "]}}}";
	}

	private void assertSynced(int site, String lat, String awType) throws Exception {
		assertEquals(100, status(site));
		Map<String, Object> day = TestDb.rows("SELECT * FROM aw_daily_weather WHERE lat = ? AND hrs IS NULL AND date = CURDATE()", lat).get(0);
		String sms = day.get("sms_text").toString();
		// This matches "Weather today: <text>, <min>-<max>C." followed by four day clauses; the
		// temperatures may be negative.
		assertTrue(sms, sms.matches("Weather today: \\S.*, -?\\d+--?\\d+C\\. Tomorrow: .*\\..*: .*\\..*: .*\\..*: .*\\."));
		assertEquals(HexCodeHelper.getHexacode(sms), day.get("hex_sms_text"));
		assertEquals(awType, day.get("aw_type"));
		// The number of hourly rows must equal the HOURS_TO_SAVE_WEATHER setting.
		assertEquals(Long.valueOf(ConfigurationLoader.getProperty("HOURS_TO_SAVE_WEATHER")),
				TestDb.value("SELECT count(*) FROM aw_daily_weather WHERE lat = ? AND hrs IS NOT NULL", lat));
		Map<String, Object> log = log(site);
		assertEquals(day.get("min_temp"), log.get("min_temp"));
		// The log row must repeat the day row's min temperature and its now_file_id as
		// icon_code_d1.
		assertEquals(day.get("now_file_id"), log.get("icon_code_d1"));
	}

	/** A pass shuts its pool down: none of its threads (STP-J-T1, ...) outlives it. */
	private static void assertPoolThreadsEnded() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("STP-J")) {
				// Each matching thread is given up to a second to finish before it counts as
				// outliving the pass.
				thread.join(1000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}

	private static int status(int site) throws Exception {
		return (Integer) TestDb.value("SELECT status FROM site WHERE id = ?", site);
	}

	private static Map<String, Object> log(int site) throws Exception {
		// The latest log row of the site, by highest id; this throws if the site has none.
		return TestDb.rows("SELECT * FROM site_update_log WHERE site_id = ? ORDER BY id DESC", site).get(0);
	}

	private static String day(long noon, int d) {
		String name = new SimpleDateFormat("EEEE").format(new Date((noon + d * 86400) * 1000));
		// The weekday name in the default locale, capitalised, as in "Wednesday".
		return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
	}
}
