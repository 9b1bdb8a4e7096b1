/*
 * Tests three parts of MorningObdValidor against the test database: inserting the day's
 * obd_validator row, deciding from auto_weather whether every location has today's weather, and
 * sending the auto-weather alert SMS to each configured number through a local fake HTTP server.
 * Each test undoes what it changes, deleting its row or restoring settings and tables in finally
 * blocks, so the tests can run in any order against a shared database.
 */
package com.zalnevia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.FakeHttpServer;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.job.MorningObdValidor;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The day's obd_validator row, the auto-weather check and its alert SMS (Kannel stood in for). */
public class MorningObdValidorTest {

	@Test
	public void insertObdValidatorAddsTodaysApprovedRow() throws Exception {
		// The highest id before the call lets the query match only the row this call inserts;
		// IFNULL turns an empty table into 0, so the first row ever inserted still matches id > 0.
		Object before = TestDb.value("SELECT IFNULL(MAX(id), 0) FROM obd_validator");
		new MorningObdValidor().insertObdValidator();
		List<Map<String, Object>> rows = TestDb.rows("SELECT id, is_approved FROM obd_validator WHERE id > ? AND status = -100 AND DATE(dt) = CURDATE()", before);
		// The row is deleted before the assertions so that a failing assertion does not leave it
		// in the table.
		TestDb.exec("DELETE FROM obd_validator WHERE id = " + rows.get(0).get("id"));
		assertEquals(1, rows.size());
		assertEquals(true, rows.get(0).get("is_approved"));
	}

	@Test
	public void isWeatherFineOnlyWhenEveryLocationHasTodaysWeather() throws Exception {
		Connection conn = TestDb.connection();
		try {
			// Ids 4000 to 4999 are kept for this test; every location except id -100 gets a row
			// for today, so the check must pass.
			TestDb.exec("TRUNCATE auto_weather", "DELETE FROM location WHERE id BETWEEN 4000 AND 4999", "INSERT INTO location (id) VALUES (4001), (4002)",
					"INSERT INTO auto_weather (location_id, date) SELECT id, CURDATE() FROM location WHERE id != -100");
			assertTrue(MorningObdValidor.isWeatherFine(conn));
			// The number of today's rows stays the same (4002 loses one and 4001 gains a second),
			// yet 4002 now has only yesterday's row, so the check must be made per location and
			// not by count.
			TestDb.exec("DELETE FROM auto_weather WHERE location_id = 4002",
					"INSERT INTO auto_weather (location_id, date) VALUES (4001, CURDATE()), (4002, CURDATE() - INTERVAL 1 DAY)");
			assertFalse(MorningObdValidor.isWeatherFine(conn));
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
			TestDb.exec("TRUNCATE auto_weather", "DELETE FROM location WHERE id BETWEEN 4000 AND 4999");
		}
	}

	@Test
	public void emergencyAlertGoesToEveryAlertNumberThroughKannel() throws Exception {
		// Both settings are saved first so that the finally block can put back the file's values.
		String smsUrl = ConfigurationLoader.getProperty("SMS_URL"), cellnos = ConfigurationLoader.getProperty("EMERGENCY_ALERTS_CELLNOS_FOR_AUTO_WEATHER");
		try (FakeHttpServer kannel = new FakeHttpServer(202, "0: Accepted for delivery")) {
			TestSettings.set("SMS_URL", kannel.url() + "/cgi-bin/sendsms?username=zalnevia&password=zalnevia&charset=UTF-8&coding=2");
			TestSettings.set("EMERGENCY_ALERTS_CELLNOS_FOR_AUTO_WEATHER", "923041234501,923041234502");
			MorningObdValidor.sendEmergencyAlertOfAutoWeather("Auto weather missing today");
			assertEquals(2, kannel.requests.size());
			for (int i = 0; i < 2; i++) {
				// Each number gets one GET, in the configured order, built from SMS_URL plus to,
				// from (SHORTCODE), smsc (SEND_SMSC) and the form-encoded text, with spaces sent
				// as '+'.
				assertEquals("/cgi-bin/sendsms?username=zalnevia&password=zalnevia&charset=UTF-8&coding=2&to=92304123450" + (i + 1)
						+ "&from=" + ConfigurationLoader.getProperty("SHORTCODE") + "&smsc=" + ConfigurationLoader.getProperty("SEND_SMSC")
						+ "&text=Auto+weather+missing+today", kannel.requests.get(i));
			}
		} finally {
			TestSettings.set("SMS_URL", smsUrl);
			TestSettings.set("EMERGENCY_ALERTS_CELLNOS_FOR_AUTO_WEATHER", cellnos);
		}
	}
}
