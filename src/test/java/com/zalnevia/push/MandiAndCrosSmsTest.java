/*
 * Covers the mandi rates job in two stages. First, send_sms rows of type 10 are queued for
 * subscribers having both a location and a crop; then those rows are sent through the gateway
 * stub. Also covered: copying new messages from the listed numbers into receive_sms_log_special
 * with one reply each, and a reminder to every listed number. mandiData recreates location, mandi,
 * item and rate rows with ids from 305000 up before each test and sets the listed numbers.
 */
package com.zalnevia.push;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.TestDb;
import com.zalnevia.job.MandiRatesSms;
import com.zalnevia.special_case.SelectiveCROsMsgLog;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Today's mandi rates per subscriber location, and the SMS to and from the listed CROs. */
public class MandiAndCrosSmsTest extends PushTestBase {

	/**
	 * Stored as-is in the Urdu text columns and expected unchanged inside the sent message.
	 */
	private static final String LOCATION = "%D9%84%D8%A7%DB%81%D9%88%D8%B1", WHEAT = "%DA%AF%D9%86%D8%AF%D9%85",
			MAUND = "%D9%85%D9%86", MANDI = "%D9%85%D9%86%DA%88%DB%8C";

	@Before
	public void mandiData() throws Exception {
		// Mandi 305002 and item 305002 have no rate; the only rate is crop 305001 at mandi 305001,
		// 1200 to 1350, dated now.
		TestDb.exec("DELETE FROM location WHERE id >= 305000", "DELETE FROM mandi WHERE id >= 305000",
				"DELETE FROM mandi_items WHERE id >= 305000", "DELETE FROM mandi_rates_local WHERE crop_id_local >= 305000",
				"INSERT INTO location (id, location_sms_text_urdu) VALUES (305001, '" + LOCATION + "')",
				"INSERT INTO mandi (id, location_id, mandi_name_urdu_hex) VALUES (305001, 305001, '" + MANDI + "'), (305002, 305001, 'x')",
				"INSERT INTO mandi_items (id, item_name_urdu_hex, price_unit_urdu_hex) VALUES (305001, '" + WHEAT + "', '" + MAUND
						+ "'), (305002, 'y', 'z')",
				"INSERT INTO mandi_rates_local (crop_id_local, mandi_id_local, location_id, price_unit, minimum_price, maximum_price,"
						+ " request_date_time_local) VALUES (305001, 305001, 305001, 'maund', 1200, 1350, now())");
		set("SPECIAL_MSISDNs_LIST", "923050008001,923050008002");
	}

	@Test
	public void mandiRatesAreQueuedForSubscribersWithCropAndLocation() throws Exception {
		String cellno = subscriber(7001, "punjab", "lahore");
		subscriber(7002, "punjab", "lahore");
		// Only the first subscriber gets a location and crop; the second has neither and must not
		// be queued.
		TestDb.exec("UPDATE subscriber SET location_id = 305001, crop_rates_id = 305001 WHERE cellno = '" + cellno + "'");

		new MandiRatesSms().createMandiRatesSendSmsQuery();

		assertEquals(Arrays.asList("923050007001 10 -100 305001 305001"), column(
				"SELECT concat_ws(' ', cellno, type, status, crop_rates_id, location_id) FROM send_sms WHERE cellno LIKE '92305%'"));
		// Queueing also counts one sms_sent for today in service_usage_stats.
		assertEquals(1, TestDb.value("SELECT sms_sent FROM service_usage_stats WHERE cellno = ? AND dt = curdate()", cellno));
	}

	@Test
	public void mandiRatesAreSentWhereTodayHasThemAndMarked50Elsewhere() throws Exception {
		// 7101 asks for crop 305001, which has a rate today; 7102 asks for crop 305002, which has
		// none.
		TestDb.exec("INSERT INTO send_sms (cellno, type, dt, status, crop_rates_id, location_id) VALUES"
				+ " ('923050007101', 10, now(), -100, 305001, 305001), ('923050007102', 10, now(), -100, 305002, 305001)");

		new MandiRatesSms().sendSMStosubscibers();

		assertEquals(Arrays.asList("923050007101 " + p("MANDI_RATES_INFO_SMS_1") + LOCATION + p("MANDI_RATES_INFO_SMS_2") + WHEAT
				+ p("MANDI_RATES_INFO_SMS_3") + MAUND + p("MANDI_RATES_INFO_SMS_4") + "%0D%0A" + MANDI + "+1200.0+-+1350.0%0D%0A"), sent());
		// 7102 is marked 50 without a message; both rows get a send_dt.
		assertEquals(Arrays.asList("923050007101 100", "923050007102 50"), column(
				"SELECT concat_ws(' ', cellno, status) FROM send_sms WHERE cellno LIKE '92305%' AND send_dt IS NOT NULL"));
	}

	@Test
	public void mandiRatesStayQueuedWhileKannelCannotBeReached() throws Exception {
		TestDb.exec("INSERT INTO send_sms (cellno, type, dt, status, crop_rates_id, location_id) VALUES ('923050007103', 10, now(), -100, 305001, 305001)");
		// Closes the gateway stub, so sending cannot reach it and the row must stay at -100.
		sms.close();

		new MandiRatesSms().sendSMStosubscibers();

		assertEquals(Arrays.asList("923050007103 -100"), column("SELECT concat_ws(' ', cellno, status) FROM send_sms WHERE cellno LIKE '92305%'"));
	}

	@Test
	public void newMessagesOfListedCrosAreLoggedAndAnswered() throws Exception {
		// The id 0 row carries a dt one minute back. Messages newer than it are candidates, so
		// 'old' (two minutes back) and the unlisted 8003 are skipped.
		TestDb.exec("TRUNCATE receive_sms_log_special",
				"INSERT INTO receive_sms_log_special (id, dt, is_processed) VALUES (0, now() - INTERVAL 1 MINUTE, 100)",
				"INSERT INTO receive_sms_log (dt, msisdn, shortcode, serviceid, correlationid, msgdata) VALUES"
						+ " (now(), '923050008001', '7272', 4, 81, 'rain'), (now(), '923050008002', '7272', 4, 82, 'hail'),"
						+ " (now(), '923050008003', '7272', 4, 83, 'not listed'), (now() - INTERVAL 2 MINUTE, '923050008001', '7272', 4, 84, 'old')");

		new SelectiveCROsMsgLog().insertIntoReceiveSmsLogSpecial();

		// Copied rows keep msisdn, correlationid and text and start at -100.
		assertEquals(Arrays.asList("923050008001 81 rain -100", "923050008002 82 hail -100"), column(
				"SELECT concat_ws(' ', msisdn, correlationid, msgdata, is_processed) FROM receive_sms_log_special WHERE id > 0"));
		// The stub records the URL-encoded text, so the property is encoded the same way.
		String reply = URLEncoder.encode(p("SPECIAL_REPLY"), "UTF-8");
		assertEquals(Arrays.asList("923050008001 " + reply, "923050008002 " + reply), sent());
	}

	@Test
	public void reminderGoesToEveryListedCro() throws Exception {
		new SelectiveCROsMsgLog().sendReminderSms2Cros();

		String reminder = URLEncoder.encode(p("SPECIAL_WEATHER_REMINDER"), "UTF-8");
		assertEquals(Arrays.asList("923050008001 " + reminder, "923050008002 " + reminder), sent());
	}

	private static String p(String key) {
		return ConfigurationLoader.getProperty(key);
	}
}
