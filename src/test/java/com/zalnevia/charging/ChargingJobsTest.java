/*
 * Tests each charging job against the real database, using only rows whose number starts with
 * 0302, or 92302 in the international form, so other data is untouched. Before each test those
 * rows are deleted and the captured log lines cleared; the MTs and SIP entries the jobs produce
 * are then matched as log lines. FREE_TRIAL is read once before the class and written back after
 * each test, because one test switches it off.
 */
package com.zalnevia.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.CpaClientLog;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.common.ChargingScheduler;
import com.zalnevia.cpa.CPAMain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.planetbeyond.cpaclient.mt.MtSender;
import uk.co.planetbeyond.cpaclient.sip.SipLogger;

/**
 * The charging jobs of ChargingScheduler and CPAMain.sendMTCharging on rows of the numbers
 * 0302xxxxxxx; MTs and SIP entries are read from the CPA client stand-in's log.
 * SendSmsArchiver.archieveSendSmsTable is covered by SchedulerTest.
 */
public class ChargingJobsTest {

	/**
	 * Loggers whose lines are captured: the MT sender, the SIP logger and ChargingScheduler
	 * itself, whose own lines the doTestCharging test reads.
	 */
	private static final Class<?>[] LOGGED = { MtSender.class, SipLogger.class, ChargingScheduler.class };
	/**
	 * FREE_TRIAL as loaded, written back after each test.
	 */
	private static String freeTrial;
	private final ChargingScheduler cs = new ChargingScheduler();

	@BeforeClass
	public static void cpaClient() throws Exception {
		// Initialises the CPA client only if no earlier test class did, then starts capturing; the
		// appender stays on these loggers until detach runs after the class.
		CpaClientLog.init();
		CpaClientLog.attach(LOGGED);
		freeTrial = p("FREE_TRIAL");
	}

	@AfterClass
	public static void detach() {
		CpaClientLog.detach(LOGGED);
	}

	@Before
	public void clean() throws Exception {
		// charging_request holds both forms, since sendMTCharging stores the number as given, and
		// send_sms is keyed by receiver in the 92 form, so both prefixes are cleared.
		TestDb.exec("DELETE FROM subscriber WHERE cellno LIKE '0302%'",
				"DELETE FROM subscriber_unsub WHERE cellno LIKE '0302%'",
				"DELETE FROM free_trial_subscriber WHERE cellno LIKE '0302%'",
				"DELETE FROM charging_request WHERE cellno LIKE '0302%' OR cellno LIKE '92302%'",
				"DELETE FROM charging_request_renewal WHERE cellno LIKE '0302%'",
				"DELETE FROM send_sms WHERE receiver LIKE '92302%'",
				"DELETE FROM ost_request WHERE cellno LIKE '0302%'",
				"DELETE FROM tmp_charging_list WHERE cellno LIKE '0302%'");
		// Clearing the shared list keeps MTs of earlier tests from matching this test's checks.
		CpaClientLog.lines.clear();
	}

	@After
	public void restore() throws Exception {
		// Undoes the FREE_TRIAL change of doSubChargingChargesNewNumbersWhenFreeTrialIsOff, so
		// later tests see the loaded value.
		TestSettings.set("FREE_TRIAL", freeTrial);
	}

	private static String p(String key) {
		return ConfigurationLoader.getProperty(key);
	}

	private static boolean logged(Predicate<String> p) {
		// Copies the synchronized list before streaming, since the appender can add lines from
		// other threads while it is read.
		return new ArrayList<String>(CpaClientLog.lines).stream().anyMatch(p);
	}

	/** The MT to 92302000nnnn with that service id and text is in the log. */
	private static boolean mt(String n, String serviceId, String text) {
		// Matches the whole tail of the line: for n "0001", key SERVICE_ID and empty text, it must
		// end with " serviceId=" plus the SERVICE_ID value, " shortcode=" plus SHORTCODE, "
		// to=923020000001 text=", with nothing after text=.
		return logged(m -> m.startsWith("MT ") && m.endsWith(" serviceId=" + p(serviceId) + " shortcode="
				+ p("SHORTCODE") + " to=92302000" + n + " text=" + text));
	}

	private static boolean mtTo(String n) {
		// Any MT to that number, whatever its service and text; the trailing space stops 0001 from
		// matching a longer number.
		return logged(m -> m.startsWith("MT ") && m.contains(" to=92302000" + n + " "));
	}

	/** One subscriber per value: the cellno's last 4 digits, then the rest of the row, e.g. "0001', now(), 0". */
	private static void subscribers(String columns, String... values) throws Exception {
		// Each value is spliced in after the opening quote, so "0001', now(), 0" becomes VALUES
		// ('03020000001', now(), 0); the value must close the quote itself and match the column
		// list.
		for (String v : values) {
			TestDb.exec("INSERT INTO subscriber (cellno, " + columns + ") VALUES ('0302000" + v + ")");
		}
	}

	private static Object col(String column, String n) throws Exception {
		// deleteFailedRemovesOnlyUnchargedIvrSubscribers takes a null result to mean the row is
		// gone.
		return TestDb.value("SELECT " + column + " FROM subscriber WHERE cellno=?", "0302000" + n);
	}

	private static long count(String sql, String n) throws Exception {
		// The query must yield a count, which arrives as a Long; any other type fails the cast.
		return (Long) TestDb.value(sql, "0302000" + n);
	}

	@Test
	public void sendMTChargingRecordsRequestAndSendsMtWithCallback() throws Exception {
		// Numbers are given in the 92 form; each call must store one charging_request row and send
		// one MT with empty text under SERVICE_ID.
		CPAMain.getInstance().sendMTCharging("923020000001");
		CPAMain.getInstance().sendMTCharging("923020000002");
		List<Map<String, Object>> rows = TestDb.rows(
				"SELECT requestId, cellno FROM charging_request WHERE cellno LIKE '92302%' ORDER BY id");
		assertEquals(2, rows.size());
		assertTrue(mt("0001", "SERVICE_ID", "") && mt("0002", "SERVICE_ID", ""));
		Map<String, Object> last = rows.get(1);
		// The callback kept under the second row's requestId must name the second number as
		// msisdn.
		assertEquals("923020000002", MtSender.takeCallback(last.get("requestId").toString()).get("msisdn"));
	}

	@Test
	public void doSubChargingGrantsFreeTrialOnceAndChargesTheRest() throws Exception {
		// 0001 is new with no free trial, 0002 is new but already in free_trial_subscriber, 0003
		// was tried three hours ago and 0004 one hour ago, both with response 2.
		subscribers("sub_dt, charging_attempt, response", "0001', now(), 0, null", "0002', now(), 0, null",
				"0003', now() - interval 3 hour, 1, '2'", "0004', now() - interval 1 hour, 1, '2'");
		TestDb.exec("INSERT INTO free_trial_subscriber (cellno, dt) VALUES ('03020000002', now()), ('03020000003', now())");
		// Run twice, so the checks show what a second pass leaves alone: 0001 still has one
		// free_trial_subscriber row and ends with charging_attempt 2.
		cs.doSubCharging();
		cs.doSubCharging();

		assertEquals(1L, count("SELECT count(*) FROM free_trial_subscriber WHERE cellno=?", "0001"));
		assertEquals(2, col("charging_attempt", "0001"));
		assertEquals(true, col("is_free_trial", "0001"));
		// 0001 must get a SIP entry with action 1 and response 1 and only the free-trial MT under
		// FREE_SERVICE_ID, never the charged SUB_SMS.
		assertTrue(logged(m -> m.startsWith("SIP ") && m.contains("serviceId=" + p("SUB_SERVICE_ID")
				+ " msisdn=923020000001 action=1 ") && m.contains(" response=1 ")));
		assertTrue(mt("0001", "FREE_SERVICE_ID", p("SUB_SMS_FREE_TRIAL")));
		assertFalse(mt("0001", "SUB_SERVICE_ID", p("SUB_SMS")));

		// 0002 already had its free trial, so it is charged: one charging_request row and response
		// -1, with the same SUB_SMS that 0003 receives.
		assertEquals(1L, count("SELECT count(*) FROM charging_request WHERE cellno=?", "0002"));
		assertEquals("-1", col("response", "0002"));
		assertTrue(mt("0002", "SUB_SERVICE_ID", p("SUB_SMS")) && mt("0003", "SUB_SERVICE_ID", p("SUB_SMS")));
		String requestId = TestDb.value("SELECT requestId FROM charging_request WHERE cellno=?", "03020000002").toString();
		// The charging request stores 0002 in the 0 form, and its callback carries IVR as from.
		assertEquals("IVR", MtSender.takeCallback(requestId).get("from"));

		// 0004 keeps response 2 without an MT while 0003 is charged again; the two rows differ
		// only in how long ago the last attempt was.
		assertFalse(mtTo("0004"));
		assertEquals("2", col("response", "0004"));
	}

	@Test
	public void doSubChargingChargesNewNumbersWhenFreeTrialIsOff() throws Exception {
		// With FREE_TRIAL OFF, new numbers are charged at once and no free_trial_subscriber row is
		// made.
		TestSettings.set("FREE_TRIAL", "OFF");
		subscribers("sub_dt, charging_attempt", "0005', now(), 0", "0006', now(), 0");
		cs.doSubCharging();
		assertTrue(mt("0005", "SUB_SERVICE_ID", p("SUB_SMS")) && mt("0006", "SUB_SERVICE_ID", p("SUB_SMS")));
		assertEquals(0L, TestDb.value("SELECT count(*) FROM free_trial_subscriber WHERE cellno IN ('03020000005', '03020000006')"));
		assertEquals(false, col("is_free_trial", "0005"));
	}

	@Test
	public void doWeeklyChargingRequestsRenewalOfChargeablesNotBilledToday() throws Exception {
		// 0007 is due and never billed, 0008 was last billed 37 days ago, 0009 today, 0010 expired
		// 31 days ago, 0011 subscribed today and 0012 is inactive; only 0007 and 0008 should be
		// renewed.
		subscribers("is_active, sub_dt, expiry_date, last_billed_date",
				"0007', 1, now() - interval 10 day, now(), null",
				"0008', 1, now() - interval 40 day, now() - interval 30 day, now() - interval 37 day",
				"0009', 1, now() - interval 10 day, now() - interval 2 day, now()",
				"0010', 1, now() - interval 40 day, now() - interval 31 day, null",
				"0011', 1, now(), now(), null", "0012', 0, now() - interval 10 day, now(), null");
		cs.doWeeklyCharging();
		assertTrue(mt("0007", "RENEW_SERVICE_ID", p("RENEW_SMS")) && mt("0008", "RENEW_SERVICE_ID", p("RENEW_SMS")));
		assertEquals(1L, count("SELECT count(*) FROM charging_request_renewal WHERE cellno=?", "0008"));
		for (String n : new String[] { "0009", "0010", "0011", "0012" }) {
			assertFalse(n, mtTo(n));
		}
		// Exactly two renewal rows across all test numbers, so none of the four excluded rows left
		// one.
		assertEquals(2L, TestDb.value("SELECT count(*) FROM charging_request_renewal WHERE cellno LIKE '0302%'"));
	}

	@Test
	public void doTestChargingLogsListedNumbersDue() throws Exception {
		// All three numbers are listed in tmp_charging_list, so only the last charge date decides
		// which get logged: never, 8 days ago, or 1 day ago.
		subscribers("last_charge_dt", "0013', null", "0014', now() - interval 8 day", "0015', now() - interval 1 day");
		TestDb.exec("INSERT INTO tmp_charging_list VALUES ('03020000013'), ('03020000014'), ('03020000015')");
		cs.doTestCharging();
		// These lines come from ChargingScheduler's own logger, attached through LOGGED.
		assertTrue(logged(m -> m.startsWith("cellno: 03020000013,")));
		assertTrue(logged(m -> m.startsWith("cellno: 03020000014,")));
		assertFalse(logged(m -> m.startsWith("cellno: 03020000015,")));
	}

	@Test
	public void deleteFailedRemovesOnlyUnchargedIvrSubscribers() throws Exception {
		// Only 0016 and 0017 combine two attempts, a response other than 1 and sub_from IVR; 0018
		// has response 1, 0019 came by SMS and 0020 had one attempt.
		subscribers("charging_attempt, response, sub_from", "0016', 2, '2', 'IVR'", "0017', 2, '-1', 'IVR'",
				"0018', 2, '1', 'IVR'", "0019', 2, '-1', 'SMS'", "0020', 1, '2', 'IVR'");
		cs.deleteFailed();
		// Three of the five rows remain, and the two deleted are 0016 and 0017.
		assertEquals(3L, TestDb.value("SELECT count(*) FROM subscriber WHERE cellno BETWEEN '03020000016' AND '03020000020'"));
		assertNull(col("cellno", "0016"));
		assertNull(col("cellno", "0017"));
	}

	@Test
	public void sendOstSmsSendsQueuedRequestsOnce() throws Exception {
		// Rows with status 0 are queued; 0023 has status 100 and must get no MT, and afterwards
		// every test row must have status 100.
		TestDb.exec("INSERT INTO ost_request (cellno, ost_id, status) VALUES ('03020000021', 1, 0), ('03020000022', 2, 0), ('03020000023', 3, 100)");
		cs.sendOstSms();
		// The OST MT's text is the OST_URL setting itself.
		assertTrue(mt("0021", "FREE_SERVICE_ID", p("OST_URL")) && mt("0022", "FREE_SERVICE_ID", p("OST_URL")));
		assertFalse(mtTo("0023"));
		assertEquals(0L, TestDb.value("SELECT count(*) FROM ost_request WHERE cellno LIKE '0302%' AND status != 100"));
	}

	@Test
	public void sendSmsDrainsQueueAndMarksRowsDone() throws Exception {
		// -100 marks a row waiting to be sent; 0026 has no text and 0027 is already 100.
		// Afterwards the three former -100 rows must be 100 with a send_dt, 0026 included although
		// it gets no MT.
		TestDb.exec("INSERT INTO send_sms (receiver, msgdata, dt, status) VALUES ('923020000024', 'first', now(), -100), "
				+ "('923020000025', 'second', now(), -100), ('923020000026', null, now(), -100), ('923020000027', 'old', now(), 100)");
		cs.sendSms();
		assertTrue(mt("0024", "FREE_SERVICE_ID", "first") && mt("0025", "FREE_SERVICE_ID", "second"));
		assertFalse(mtTo("0026") || mtTo("0027"));
		assertEquals(3L, TestDb.value("SELECT count(*) FROM send_sms WHERE receiver LIKE '92302%' AND status=100 AND send_dt IS NOT NULL"));
	}

	@Test
	public void sendPreRenewalQueuesNoticeByFreeTrial() throws Exception {
		// Only expiry tomorrow qualifies, so 0030 gets nothing; the text follows is_free_trial,
		// and the notice is queued in send_sms with status -100 rather than sent as an MT.
		subscribers("expiry_date, is_free_trial", "0028', now() + interval 1 day, 0", "0029', now() + interval 1 day, 1",
				"0030', now() + interval 2 day, 0");
		cs.sendPreRenewal();
		List<Map<String, Object>> rows = TestDb.rows(
				"SELECT receiver, msgdata, status FROM send_sms WHERE receiver LIKE '92302%' ORDER BY receiver");
		assertEquals(2, rows.size());
		assertEquals(p("PRERENEW_SMS"), rows.get(0).get("msgdata"));
		assertEquals("923020000029", rows.get(1).get("receiver"));
		assertEquals(p("PRERENEW_SMS_FREE_TRIAL"), rows.get(1).get("msgdata"));
		assertEquals(-100, rows.get(1).get("status"));
	}

	@Test
	public void purgeUnchargedMovesSubscribersExpired30Or60DaysAgo() throws Exception {
		// 0031 and 0032 are active and expired exactly 30 and 60 days ago; 0033 at 45 days and the
		// inactive 0034 stay. Moved rows keep sub_from, get unsub_from PURGED_UNCHARGED and an
		// unsub_dt, and each gets a -100 send_sms row.
		subscribers("is_active, sub_from, expiry_date", "0031', 1, 'SMS', now() - interval 30 day",
				"0032', 1, 'IVR', now() - interval 60 day", "0033', 1, 'SMS', now() - interval 45 day",
				"0034', 0, 'SMS', now() - interval 30 day");
		cs.PurgeUncharged();
		assertEquals(2L, TestDb.value("SELECT count(*) FROM subscriber WHERE cellno LIKE '0302%'"));
		assertEquals("IVR", TestDb.value("SELECT sub_from FROM subscriber_unsub WHERE cellno='03020000032' AND unsub_from='PURGED_UNCHARGED' AND unsub_dt IS NOT NULL"));
		assertEquals(2L, TestDb.value("SELECT count(*) FROM subscriber_unsub WHERE cellno LIKE '0302%'"));
		assertEquals(2L, TestDb.value("SELECT count(*) FROM send_sms WHERE receiver IN ('923020000031', '923020000032') AND status=-100"));
	}
}
