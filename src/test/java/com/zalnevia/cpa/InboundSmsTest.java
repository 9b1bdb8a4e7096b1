/*
 * Drives inbound messages two ways: as HTTP GETs to the CPA listener's /mo and /dlr paths, and as
 * direct processSubMoRequest calls on the Punjab and GB receivers with one shared connection. Each
 * test points HOST_URL at the subscription API started once per class, or at a FakeHttpServer with
 * a fixed answer, and checks three outcomes: captured MT and SIP log lines, the subscriber tables
 * and receive_sms_log. All data uses 0301 or 92301 numbers and location and crop ids 301000 to
 * 301999, cleared before and after each test.
 */
package com.zalnevia.cpa;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.common.ConfigurationLoader;
import com.sun.net.httpserver.HttpServer;
import com.zalnevia.CpaClientLog;
import com.zalnevia.FakeHttpServer;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.models.SubscriberRegionStatusMap;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SubscriptionApi;
import uk.co.planetbeyond.cpaclient.mt.MtSender;
import uk.co.planetbeyond.cpaclient.sip.SipLogger;
import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

/**
 * Inbound SMS: MOs through the CPA listener to SmsSubReceiver (subscription API: the stand-in, or
 * a fixed answer where a branch needs one), the renewal delivery report, and the Punjab and GB
 * receivers called directly. MTs and SIP entries are read from the log.
 */
public class InboundSmsTest {

	/**
	 * Numbers in the 92 form; tables keyed by cellno store them as 0 plus the last ten digits, so
	 * A becomes 03010000001.
	 */
	private static final String A = "923010000001", B = "923010000002", C = "923010000003", D = "923010000004", E = "923010000005";
	/**
	 * The serviceId values the tests send for each keyword; otherServiceIdIsOnlyLogged uses 99,
	 * which matches none of them.
	 */
	private static final int SUB = 2, UNSUB = 3, HELP = 4, MENU = 5;
	private static HttpServer api;
	/**
	 * Incremented before each use, so every MO and CpaMessage gets a fresh id, the first being
	 * 301001.
	 */
	private static int correlationId = 301000;

	@BeforeClass
	public static void start() throws Exception {
		CpaClientLog.init();
		// Port 0 lets the system pick a free port; HOST_URL is built from the bound port before
		// each test.
		api = SubscriptionApi.start(0);
	}

	@AfterClass
	public static void stop() {
		api.stop(0);
	}

	@Before
	public void attach() throws Exception {
		// Reset for each test because some tests point HOST_URL at a FakeHttpServer.
		TestSettings.set("HOST_URL", "http://127.0.0.1:" + api.getAddress().getPort());
		clean();
		CpaClientLog.lines.clear();
		// Attached per test and detached after it, so only lines written during the test are
		// captured.
		CpaClientLog.attach(MtSender.class, SipLogger.class);
	}

	@After
	public void detach() throws Exception {
		CpaClientLog.detach(MtSender.class, SipLogger.class);
		clean();
	}

	private static void clean() throws Exception {
		// Tables keyed by cellno are cleaned by the 0301 prefix; receive_sms_log uses msisdn in
		// the 92 form, and location and crops use the reserved id range.
		for (String table : new String[] { "subscriber", "subscriber_unsub", "user_profile", "sub_daily_usage_stats",
				"telenor_user_base_location", "charging_request_renewal" }) {
			TestDb.exec("DELETE FROM " + table + " WHERE cellno LIKE '0301%'");
		}
		TestDb.exec("DELETE FROM receive_sms_log WHERE msisdn LIKE '92301%'", "DELETE FROM location WHERE id BETWEEN 301000 AND 301999",
				"DELETE FROM crops WHERE id BETWEEN 301000 AND 301999");
	}

	@Test
	public void subscribeThroughListenerAndApi() throws Exception {
		// B has an earlier SMS subscription in subscriber_unsub, while A is new.
		TestDb.exec("INSERT INTO subscriber_unsub (cellno, sub_dt, lang, unsub_dt, sub_from, unsub_from) VALUES ('03010000002', now(), '2', now(), 'SMS', 'SMS')");
		// A's second sub answers Already_Sub; A's first gets the no-location text and the
		// returning B gets SUB_SUCCESS_SMS. Both end as punjab with district unknown, and only A's
		// first log row records a province.
		mo(A, SUB, "sub");
		mo(A, SUB, "sub");
		mo(B, SUB, "sub");
		assertEquals(Arrays.asList(mt(A, "SUB_SMS_FOR_NO_LOCATION"), mt(A, "Already_Sub"), mt(B, "SUB_SUCCESS_SMS")), mts());
		assertEquals("[punjab unknown 1 SMS, punjab unknown 2 SMS]", col("concat_ws(' ', province, district, lang, sub_from)", "subscriber"));
		assertEquals("[923010000001 7272 2 sub punjab, 923010000001 7272 2 sub, 923010000002 7272 2 sub]", logged());
	}

	@Test
	public void subscribeAnswerPicksTheReply() throws Exception {
		// Each answer picks the reply: province gb gives the plain success text, punjab builds the
		// text from district and crop between SUB_SMS_1 to SUB_SMS_3, and Status 400 sends no MT
		// yet is still logged.
		subscribeAnswered(A, "{\"Status\":\"100\",\"IS_SUB\":\"N\",\"province\":\"gb\",\"district\":\"Gilgit\",\"srvc_id\":\"Wheat\"}");
		FakeHttpServer fake = subscribeAnswered(B, "{\"Status\":\"100\",\"IS_SUB\":\"N\",\"province\":\"punjab\",\"district\":\"Okara\",\"srvc_id\":\"Maize\"}");
		subscribeAnswered(C, "{\"Status\":\"400\",\"message\":\"bad cellno\"}");
		assertEquals(Arrays.asList(mt(A, "SUB_SUCCESS_SMS"), B + " text=" + p("SUB_SMS_1") + "Okara " + p("SUB_SMS_2") + "Maize " + p("SUB_SMS_3")), mts());
		// The API is called as /subscribe with the cellno in the 0 form and subMode SMS.
		assertEquals(Arrays.asList("/subscribe?cellno=03010000002&subMode=SMS"), fake.requests);
		assertEquals("[923010000001 7272 2 sub gb, 923010000002 7272 2 sub punjab, 923010000003 7272 2 sub]", logged());
	}

	@Test
	public void unsubscribeThroughApiEndsHelp() throws Exception {
		// Four MOs give three replies and two SIP entries with action 2, responses 1 then 2;
		// afterwards A is only in subscriber_unsub.
		mo(A, SUB, "sub");
		mo(A, UNSUB, "unsub");
		mo(A, UNSUB, "unsub");
		mo(A, HELP, "help");
		assertEquals(Arrays.asList(mt(A, "SUB_SMS_FOR_NO_LOCATION"), mt(A, "UNSUB_SMS"), mt(A, "NOT_SUBSCRIBED")), mts());
		assertEquals(Arrays.asList("3 923010000001 2 1", "3 923010000001 2 2"), sips());
		assertEquals("[]", col("cellno", "subscriber"));
		assertEquals("[SMS SMS]", col("concat_ws(' ', sub_from, unsub_from)", "subscriber_unsub"));
	}

	@Test
	public void unsubscribeFailuresSendFailureText() throws Exception {
		// failed answers Status 100 with responseCode 500 and refused answers Status 400; both
		// must produce UNSUB_FAILURE_SMS and a SIP entry with response 2.
		try (FakeHttpServer failed = new FakeHttpServer(200, "{\"Status\":\"100\",\"responseCode\":500}");
				FakeHttpServer refused = new FakeHttpServer(200, "{\"Status\":\"400\",\"message\":\"bad cellno\"}")) {
			TestSettings.set("HOST_URL", failed.url());
			mo(A, UNSUB, "unsub");
			TestSettings.set("HOST_URL", refused.url());
			mo(B, UNSUB, "unsub");
		}
		assertEquals(Arrays.asList(mt(A, "UNSUB_FAILURE_SMS"), mt(B, "UNSUB_FAILURE_SMS")), mts());
		assertEquals(Arrays.asList("3 923010000001 2 2", "3 923010000002 2 2"), sips());
	}

	@Test
	public void helpAndMenuReplyByProvinceAndCount() throws Exception {
		// A is a punjab subscriber, B a gb one and C has no row; C's MOs are logged but get no
		// reply and no usage stats.
		TestDb.exec("INSERT INTO subscriber (cellno, province, is_active) VALUES ('03010000001', 'punjab', 1), ('03010000002', 'gb', 1)");
		for (String n : new String[] { A, B, C }) {
			mo(n, HELP, "help");
			mo(n, MENU, "menu");
		}
		// GB subscribers get the GB_ texts, and each known subscriber counts 2 MOs and 2 MTs in
		// sub_daily_usage_stats.
		assertEquals(Arrays.asList(mt(A, "HELP_SMS"), mt(A, "MENU_SMS"), mt(B, "GB_HELP_SMS"), mt(B, "GB_MENU_SMS")), mts());
		assertEquals("[03010000001 2 2 punjab, 03010000002 2 2 gb]", col("concat_ws(' ', cellno, mo_sms, mt_sms, province)", "sub_daily_usage_stats"));
		assertEquals(6, TestDb.rows("SELECT id FROM receive_sms_log WHERE msisdn LIKE '92301%'").size());
	}

	@Test
	public void otherServiceIdIsOnlyLogged() throws Exception {
		TestDb.exec("INSERT INTO subscriber (cellno, province, is_active) VALUES ('03010000001', 'gb', 1)");
		// Service id 99 gets no reply; the log row carries a province only for the known
		// subscriber A.
		mo(A, 99, "hello");
		mo(C, 99, "hello");
		assertEquals(0, mts().size());
		assertEquals("[923010000001 7272 99 hello gb, 923010000003 7272 99 hello]", logged());
	}

	@Test
	public void renewalReportExtendsSubscriber() throws Exception {
		// Both start on free trial, expiring now.
		TestDb.exec("INSERT INTO subscriber (cellno, is_active, is_free_trial, expiry_date) VALUES ('03010000001', 1, 1, now()), ('03010000002', 1, 1, now())");
		// A's report carries response 1 and B's response 2.
		renew(A, "3010000000001", "1");
		renew(B, "3010000000002", "2");
		assertEquals("[03010000001 1, 03010000002 2]", col("concat_ws(' ', cellno, response)", "charging_request_renewal"));
		// Response 1 ends A's free trial and moves expiry 7 days on; B keeps a null response,
		// stays on free trial and expires today. Only A gets a SIP entry: serviceId 6, action 3,
		// response 1.
		assertEquals("[03010000001 1 0 7, 03010000002 - 1 0]", col(
				"concat_ws(' ', cellno, IFNULL(response, '-'), is_free_trial, datediff(expiry_date, now()))", "subscriber"));
		assertEquals(Arrays.asList("6 923010000001 3 1"), sips());
	}

	@Test
	public void punjabReceiverSubscribesUnsubscribesAndHelps() throws Exception {
		// Location 301001 has text Okara and crop 301002 Maize; C has an earlier unsubscription at
		// that location and E an inactive row with status 0.
		TestDb.exec("INSERT INTO location (id, location_sms_text, crop_id) VALUES (301001, 'Okara', 301002)",
				"INSERT INTO crops (id, crop_sms_text) VALUES (301002, 'Maize')",
				"INSERT INTO subscriber_unsub (cellno, sub_dt, lang, unsub_dt, sub_from, unsub_from, location_id) VALUES ('03010000003', now(), '2', now(), 'SMS', 'SMS', 301001)",
				"INSERT INTO subscriber (cellno, is_active, status) VALUES ('03010000005', 0, 0)");
		// One connection is shared by every call and returned once after the calls.
		Connection conn = TestDb.connection();
		// Each pair is a number and serviceId: A sub twice, C sub, E sub, A unsub twice, B help, B
		// menu.
		for (String[] m : new String[][] { { A, "2" }, { A, "2" }, { C, "2" }, { E, "2" }, { A, "3" }, { A, "3" }, { B, "4" }, { B, "5" } }) {
			new SmsSubReceiverPunjab().processSubMoRequest(msg(m[0], m[1]), Calendar.getInstance(), conn, region(301001));
		}
		// no location: the subscriber gets the configured default crop
		new SmsSubReceiverPunjab().processSubMoRequest(msg(D, "2"), Calendar.getInstance(), conn, region(-100));
		DBConnectionManager.getInstance().returnConnection(conn);
		// Replies to direct calls have no receiver, so mts() shows them as null text=, and the
		// Okara text joins location and crop texts.
		String okara = "null text=" + p("SUB_SMS_1") + "Okara " + p("SUB_SMS_2") + "Maize " + p("SUB_SMS_3");
		// A's first sub gets the Okara text, the second Already_Sub; C gets SUB_SUCCESS_SMS, E the
		// Okara text, A's unsubs UNSUB_SMS then NOT_SUBSCRIBED, and D the no-location text.
		assertEquals(Arrays.asList(okara, mt(null, "Already_Sub"), mt(null, "SUB_SUCCESS_SMS"), okara, mt(null, "UNSUB_SMS"), mt(null, "NOT_SUBSCRIBED"),
				mt(null, "HELP_SMS"), mt(null, "MENU_SMS"), mt(null, "SUB_SMS_FOR_NO_LOCATION")), mts());
		assertEquals(Arrays.asList("3 923010000001 2 1", "3 923010000001 2 2"), sips());
		// C keeps location 301001 without a crop, D gets -100 with DEFAULT_FOCUS_CROP_ID, and E's
		// row becomes status 1 and active; A moves to subscriber_unsub with crop 301002.
		assertEquals("[03010000003 301001 - 1 1, 03010000004 -100 " + p("DEFAULT_FOCUS_CROP_ID") + " 1 1, 03010000005 - - 1 1]",
				col("concat_ws(' ', cellno, IFNULL(location_id, '-'), IFNULL(crop_focus_id, '-'), status, is_active)", "subscriber"));
		assertEquals("[03010000001 301002 301001 SMS, 03010000003  301001 SMS]", col("concat_ws(' ', cellno, IFNULL(crop_focus_id, ''), location_id, unsub_from)", "subscriber_unsub"));
		// One log row per call, nine in all, repeats included.
		assertEquals(9, TestDb.rows("SELECT id FROM receive_sms_log WHERE msisdn LIKE '92301%'").size());
	}

	@Test
	public void gbReceiverSubscribesUnsubscribesAndHelps() throws Exception {
		// Hunza has no crop, so its reply runs SUB_SMS_2 straight into SUB_SMS_3; B starts active
		// and D inactive.
		TestDb.exec("INSERT INTO location (id, location_sms_text) VALUES (301003, 'Hunza')",
				"INSERT INTO subscriber (cellno, is_active) VALUES ('03010000002', 1), ('03010000004', 0)");
		Connection conn = TestDb.connection();
		// A sub, B sub, A unsub, A sub again, C unsub with no row, B help, B menu, D sub.
		for (String[] m : new String[][] { { A, "2" }, { B, "2" }, { A, "3" }, { A, "2" }, { C, "3" }, { B, "4" }, { B, "5" }, { D, "2" } }) {
			new SmsSubReceiverGb().processSubMoRequest(msg(m[0], m[1]), Calendar.getInstance(), conn, region(301003));
		}
		DBConnectionManager.getInstance().returnConnection(conn);
		String hunza = "null text=" + p("SUB_SMS_1") + "Hunza " + p("SUB_SMS_2") + p("SUB_SMS_3");
		assertEquals(Arrays.asList(hunza, mt(null, "Already_Sub"), mt(null, "UNSUB_SMS"), mt(null, "SUB_SUCCESS_SMS"), mt(null, "NOT_SUBSCRIBED"),
				mt(null, "HELP_SMS"), mt(null, "MENU_SMS"), hunza), mts());
		// A's unsub logs response 1 and C's unsub, with no row, response 2.
		assertEquals(Arrays.asList("3 923010000001 2 1", "3 923010000003 2 2"), sips());
		// the inactive row of D is active again
		assertEquals("[03010000001 301003 1, 03010000002  1, 03010000004  1]", col("concat_ws(' ', cellno, IFNULL(location_id, ''), is_active)", "subscriber"));
		// One log row per call, eight in all.
		assertEquals(8, TestDb.rows("SELECT id FROM receive_sms_log WHERE msisdn LIKE '92301%'").size());
	}

	private static String p(String key) {
		return ConfigurationLoader.getProperty(key);
	}

	private static void get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only the status is checked; the body is never read, so the effects are checked
		// afterwards through the log and the tables.
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
	}

	/**
	 * The text is appended unencoded, so callers pass only text that is valid in a query string.
	 */
	private static void mo(String msisdn, int serviceId, String text) throws Exception {
		get("http://127.0.0.1:" + p("CPA_LISTENER_PORT") + "/mo?msisdn=" + msisdn + "&shortcode=7272&serviceId=" + serviceId
				+ "&correlationId=" + ++correlationId + "&text=" + text);
	}

	private static FakeHttpServer subscribeAnswered(String msisdn, String answer) throws Exception {
		// Returning from inside the try closes the server after this one MO, but its requests list
		// stays readable for the caller.
		try (FakeHttpServer fake = new FakeHttpServer(200, answer)) {
			TestSettings.set("HOST_URL", fake.url());
			mo(msisdn, SUB, "sub");
			return fake;
		}
	}

	private static void renew(String msisdn, String requestId, String response) throws Exception {
		// The renewal row stores the number in the 0 form: 923010000001 becomes 03010000001.
		TestDb.exec("INSERT INTO charging_request_renewal (requestId, cellno, send_dt) VALUES (" + requestId + ", '0" + msisdn.substring(2) + "', now())");
		HashMap<String, String> callback = new HashMap<String, String>();
		callback.put("serviceId", p("RENEW_SERVICE_ID"));
		callback.put("requestid", requestId);
		callback.put("msisdn", msisdn);
		// The MT carries the callback keyed by requestid; the /dlr GET that follows reports that
		// request id with the chosen response.
		CPAMain.getInstance().getMessageSender().sendMt(6, null, p("RENEW_SMS"), "7272", msisdn, true, 1, callback);
		get("http://127.0.0.1:" + p("CPA_LISTENER_PORT") + "/dlr?requestid=" + requestId + "&response=" + response);
	}

	private static CpaMessage msg(String msisdn, String serviceId) {
		// Builds an MO for direct receiver calls with a fresh correlation id, shortcode 7272 and
		// fixed text.
		return new CpaMessage(++correlationId, msisdn, "7272", Integer.valueOf(serviceId), "text");
	}

	private static SubscriberRegionStatusMap region(int locationId) {
		// Only the location id is set; punjabReceiverSubscribesUnsubscribesAndHelps passes -100
		// for a subscriber without a location.
		SubscriberRegionStatusMap map = new SubscriberRegionStatusMap();
		map.setLocatoinId(locationId);
		return map;
	}

	private static String mt(String msisdn, String key) {
		// Expected tail of an MT line: A and HELP_SMS give "923010000001 text=" plus the HELP_SMS
		// value, and a null msisdn gives "null text=" plus the value.
		return msisdn + " text=" + p(key);
	}

	/** The replies: "to text=..." of each MT to my numbers or with no receiver. */
	private static List<String> mts() {
		List<String> mts = new ArrayList<String>();
		for (String line : new ArrayList<String>(CpaClientLog.lines)) {
			// Keeps MTs to 92301 numbers or to null and cuts everything up to " to=", so each
			// entry starts with the receiver.
			if (line.startsWith("MT ") && line.matches(".* to=(92301|null).*")) {
				mts.add(line.substring(line.indexOf(" to=") + 4));
			}
		}
		return mts;
	}

	/** "serviceId msisdn action response" of each SIP entry. */
	private static List<String> sips() {
		List<String> sips = new ArrayList<String>();
		for (String line : new ArrayList<String>(CpaClientLog.lines)) {
			if (line.startsWith("SIP ") && line.contains("msisdn=92301")) {
				// A line with serviceId=3 msisdn=923010000001 action=2, later response=1 and a
				// space, becomes "3 923010000001 2 1"; without a space after the response value
				// the line is kept unchanged.
				sips.add(line.replaceAll(".*serviceId=(\\S+) msisdn=(\\S+) action=(\\S+) .* response=(\\S+) .*", "$1 $2 $3 $4"));
			}
		}
		return sips;
	}

	private static String col(String expr, String table) throws Exception {
		List<Object> values = new ArrayList<Object>();
		// Values of one expression for every 0301 row, ordered by cellno and joined as "[a, b]";
		// concat_ws skips nulls, which is why the callers wrap nullable columns in IFNULL.
		for (Map<String, Object> row : TestDb.rows("SELECT " + expr + " AS v FROM " + table + " WHERE cellno LIKE '0301%' ORDER BY cellno")) {
			values.add(row.get("v"));
		}
		return values.toString();
	}

	private static String logged() throws Exception {
		List<Object> values = new ArrayList<Object>();
		// Log rows in insertion order; concat_ws drops a null province, so rows of numbers without
		// a subscriber end after msgdata.
		for (Map<String, Object> row : TestDb.rows("SELECT concat_ws(' ', msisdn, shortcode, serviceid, msgdata, province) AS v "
				+ "FROM receive_sms_log WHERE msisdn LIKE '92301%' ORDER BY id")) {
			values.add(row.get("v"));
		}
		return values.toString();
	}
}
