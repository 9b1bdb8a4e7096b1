/*
 * Runs each outbound-call job creator against sixteen fixed subscribers and checks the outdialer
 * rows it writes. The expected result is one job with the configured title, operator, service id
 * and today's window, a list row whose total_record matches, and a list_<id> table of the chosen
 * numbers without their leading 0. A mt_calls count per number is also expected in the stats
 * table. setUp drops leftover per-job tables and reloads the subscribers into both databases, so
 * every test starts from the same input. The congestion test also acts as the dialer, writing
 * max_ptr and a results table between runs.
 */
package com.zalnevia.obd;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.TestDb;
import com.zalnevia.TestSettings;
import com.zalnevia.job.CreateConsentIVRJob;
import com.zalnevia.job.CreateGbGeneralAdvisoryObdJob;
import com.zalnevia.job.CreateIVRCongestionJob;
import com.zalnevia.job.CreateIVRJob;
import com.zalnevia.job.CreateKpkIVRJob;
import com.zalnevia.job.CreateSindhIVRJob;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The outbound-call job creators on subscribers of 0306xxxxxxx: the list, list_<id>, job and
 * sub_daily_usage_stats rows each writes. The outdialer databases belong to these jobs alone.
 */
public class ObdJobsTest {

	// cellno, province, district, status, bc_mode, alert_type, has_consented; the same rows go
	// into outdialer.subscriber_zalnevia (lists) and telenor_agri.subscriber (stats)
	private static final String[] SUBS = { "'03060001001','punjab','Lahore',1,'VOICE',100,NULL",
			"'03060001002','punjab','Multan',2,'BOTH',500,-1", "'03060001003','punjab',NULL,1,'VOICE',100,NULL",
			"'03060001004','punjab','unknown',1,'VOICE',100,1", "'03060001005','punjab','Lahore',0,'VOICE',100,NULL",
			"'03060001006','punjab','Lahore',1,'SMS',100,NULL", "'03060001007','punjab','Lahore',1,'VOICE',200,1",
			"'03060002001','kpk','Peshawar',1,'VOICE',100,NULL", "'03060002002','kpk','Swat',1,'BOTH',500,1",
			"'03060002003','kpk','Swat',0,'BOTH',500,1", "'03060003001','sindh','Karachi',1,'VOICE',500,1",
			"'03060003002','sindh','Hyderabad',1,'BOTH',100,1", "'03060003003','sindh','Hyderabad',1,'SMS',100,1",
			"'03060004001','gb','Gilgit',1,'VOICE',100,1", "'03060004002','gb','Skardu',1,'BOTH',500,1",
			"'03060004003','gb','Skardu',1,'BOTH',300,1" };

	@Before
	public void setUp() throws Exception {
		// Per-job tables are found by name pattern in both outdialer databases and dropped.
		// Truncating list restarts ids at 1, so a leftover list_1 or job_1_results would otherwise
		// clash.
		for (Map<String, Object> t : TestDb.rows("SELECT CONCAT(table_schema, '.', table_name) t FROM information_schema.tables"
				+ " WHERE table_schema IN ('outdialer', 'outdialer_congestion') AND table_name RLIKE '^(list_[0-9]+|job_[0-9]+_results)$'")) {
			TestDb.exec("DROP TABLE " + t.get("t"));
		}
		// SUBS rows are loaded into the outdialer copy with lang and last_sub_dt appended by
		// String.join: two entries become "(a, 'ur', t), (b, 'ur', t)". They are then copied into
		// subscriber without has_consented, which exists only in the outdialer copy.
		TestDb.exec("TRUNCATE outdialer.list", "TRUNCATE outdialer.job", "TRUNCATE outdialer.subscriber_zalnevia",
				"TRUNCATE outdialer.sub_daily_usage_stats", "TRUNCATE outdialer_congestion.list", "TRUNCATE outdialer_congestion.job",
				"DELETE FROM subscriber WHERE cellno LIKE '0306%'", "DELETE FROM sub_daily_usage_stats WHERE cellno LIKE '0306%'",
				"INSERT INTO outdialer.subscriber_zalnevia (cellno, province, district, status, bc_mode, alert_type, has_consented,"
						+ " lang, last_sub_dt) VALUES (" + String.join(", 'ur', '2026-01-01 10:00:00'), (", SUBS) + ", 'ur', '2026-01-01 10:00:00')",
				"INSERT INTO subscriber (cellno, province, district, status, bc_mode, alert_type, lang, last_sub_dt) SELECT cellno,"
						+ " province, district, status, bc_mode, alert_type, lang, last_sub_dt FROM outdialer.subscriber_zalnevia");
	}

	@After
	public void tearDown() throws Exception {
		// Only the main-database rows are removed here; the outdialer tables are wiped by the next
		// setUp.
		TestDb.exec("DELETE FROM subscriber WHERE cellno LIKE '0306%'", "DELETE FROM sub_daily_usage_stats WHERE cellno LIKE '0306%'");
	}

	@Test
	public void punjabAdvisory() throws Exception {
		new CreateIVRJob().createValidatedAdvisoryJob();
		// Of the seven punjab rows, those left out have a null or 'unknown' district, status 0,
		// bc_mode SMS or alert_type 200. List numbers lack the leading 0, while the stats numbers
		// keep it.
		assertJob("outdialer.", "JOB_TITLE_ADVISORY", "SERVICE_ID_ADVISORY", "PUNJAB_ADVISORY", "3060001001,3060001002",
				"03060001001,03060001002");
	}

	@Test
	public void kpkAdvisory() throws Exception {
		new CreateKpkIVRJob().createValidatedAdvisoryJob();
		// 03060002003 is left out; it has status 0.
		assertJob("outdialer.", "KPK_GENERAL_ADVISORY_JOB_TITLE", "KPK_GENERAL_ADVISORY_SERVICE_ID", "KPK_GENERAL_ADVISORY",
				"3060002001,3060002002", "03060002001,03060002002");
	}

	@Test
	public void sindhAdvisory() throws Exception {
		new CreateSindhIVRJob().createValidatedAdvisoryJob();
		// 03060003003 (bc_mode SMS) is left out, while 03060003001 with alert_type 500 is called.
		assertJob("outdialer.", "SINDH_GENERAL_ADVISORY_JOB_TITLE", "SINDH_GENERAL_ADVISORY_SERVICE_ID", "SINDH_GENERAL_ADVISORY",
				"3060003001,3060003002", "03060003001,03060003002");
	}

	@Test
	public void gbAdvisory() throws Exception {
		new CreateGbGeneralAdvisoryObdJob().createGeneralAdvisoryGbJob();
		// 03060004003, with alert_type 300, is left out.
		assertJob("outdialer.", "JOB_TITLE_ADVISORY_GB_GENERAL", "ADVISORY_GB_GENERAL_ID", "GB_ADVISORY", "3060004001,3060004002",
				"03060004001,03060004002");
	}

	/** Not yet consented, district known, status > 0, whatever the province; stats count all callers. */
	@Test
	public void consentCalls() throws Exception {
		new CreateConsentIVRJob().createValidatedAdvisoryJob();
		// The list holds the unconsented numbers (NULL or -1), including 1006 with bc_mode SMS.
		// The counted numbers are exactly the union of the four advisory lists instead: 1006 is
		// listed but not counted, and consented 2002 is counted.
		assertJob("outdialer.", "JOB_TITLE_CONSENT", "SERVICE_ID_CONSENT", "CONSENT_JOB", "3060001001,3060001002,3060001006,3060002001",
				"03060001001,03060001002,03060002001,03060002002,03060003001,03060003002,03060004001,03060004002");
	}

	/**
	 * Waits for today's punjab job to be dialled to its max_ptr, then retries its congested numbers
	 * once a day in the congestion database.
	 */
	@Test
	public void congestionRetryOncePerDay() throws Exception {
		new CreateIVRJob().createValidatedAdvisoryJob();
		// A run before any results table exists must create nothing.
		new CreateIVRCongestionJob().createValidatedAdvisoryJob(); // no results table yet
		// the dialer: loads the list, then writes one result per dialled number
		TestDb.exec("UPDATE outdialer.job SET max_ptr = 2", "CREATE TABLE outdialer.job_1_results (cellno VARCHAR(15), reason_desc VARCHAR(100))",
				"INSERT INTO outdialer.job_1_results VALUES ('3060001001', 'Congestion (circuits busy)')");
		// With one of two results written, no congestion job may be created yet.
		new CreateIVRCongestionJob().createValidatedAdvisoryJob(); // 1 of 2 dialled
		assertEquals(0L, TestDb.value("SELECT count(*) FROM outdialer_congestion.job"));
		TestDb.exec("INSERT INTO outdialer.job_1_results VALUES ('3060001002', 'Normal Clearing')");
		new CreateIVRCongestionJob().createValidatedAdvisoryJob();
		// The second run on the same day must add nothing: assertJob expects one job. Only the
		// number with the congestion reason is retried, not the 'Normal Clearing' one.
		new CreateIVRCongestionJob().createValidatedAdvisoryJob();
		assertJob("outdialer_congestion.", "PUNJAB_CONGESTION_ADVISORY_JOB_TITLE", "SERVICE_ID_ADVISORY", "PUNJAB_CONGESTION_ADVISORY",
				"3060001001", null);
		// The retry is counted once per number in the outdialer stats table, despite the two runs.
		assertEquals("03060001001:1", TestDb.value("SELECT GROUP_CONCAT(cellno, ':', mt_calls) FROM outdialer.sub_daily_usage_stats WHERE dt = CURDATE()"));
	}

	/** A failing outdialer leaves no list or job, and no calls are counted for that run. */
	@Test
	public void statsNotCountedWhenOutdialerFails() throws Exception {
		// This first run succeeds and writes one job and one count per number.
		new CreateKpkIVRJob().createValidatedAdvisoryJob();
		String url = ConfigurationLoader.getProperty("outdialer.db.url");
		try {
			// Points the outdialer URL at a database that does not exist. The finally block
			// restores it even if the job throws, so later tests see the real URL.
			TestSettings.set("outdialer.db.url", url.replace("/outdialer", "/no_such_db"));
			new CreateKpkIVRJob().createValidatedAdvisoryJob();
		} finally {
			TestSettings.set("outdialer.db.url", url);
		}
		assertEquals(1L, TestDb.value("SELECT count(*) FROM outdialer.job"));
		// Counts stay at 1: the failed run added nothing.
		assertEquals("03060002001:1,03060002002:1", TestDb.value("SELECT GROUP_CONCAT(cellno, ':', mt_calls ORDER BY cellno)"
				+ " FROM sub_daily_usage_stats WHERE cellno LIKE '0306%' AND dt = CURDATE()"));
	}

	/** One list and job in db (database name with its dot), list_<id> holding list, and stats for stats. */
	private void assertJob(String db, String title, String serviceId, String times, String list, String stats) throws Exception {
		// Times come from <times>_START_TIME and _END_TIME. The job must start and end today at
		// those times.
		String start = ConfigurationLoader.getProperty(times + "_START_TIME"), end = ConfigurationLoader.getProperty(times + "_END_TIME");
		// If no job matches every column, listId is null and the list checks below fail.
		Object listId = TestDb.value("SELECT list_id FROM " + db + "job WHERE title = ? AND opt = ? AND service_id = ? AND created_by = 'SCHEDULAR'"
				+ " AND daily_start_time = ? AND daily_end_time = ? AND job_start_dt = CONCAT(CURDATE(), ' ', ?) AND job_end_dt = CONCAT(CURDATE(), ' ', ?)",
				ConfigurationLoader.getProperty(title), ConfigurationLoader.getProperty("OPERATOR"),
				Integer.valueOf(ConfigurationLoader.getProperty(serviceId)), start, end, start, end);
		assertEquals(1L, TestDb.value("SELECT count(*) FROM " + db + "job"));
		// total_record must equal the number of comma-separated numbers, e.g. 2 for
		// "3060001001,3060001002".
		assertEquals(list.split(",").length, TestDb.value("SELECT total_record FROM " + db + "list WHERE id = ?", listId));
		// Numbers are concatenated in cellno order, so list must be given sorted; only rows with
		// lang 'ur' count.
		assertEquals(list, TestDb.value("SELECT GROUP_CONCAT(cellno ORDER BY cellno) FROM " + db + "list_" + listId + " WHERE lang = 'ur'"));
		// Null skips the main stats check; congestion retries are counted in the outdialer stats
		// table instead.
		if (stats != null) {
			assertEquals(stats, TestDb.value("SELECT GROUP_CONCAT(cellno ORDER BY cellno) FROM sub_daily_usage_stats"
					+ " WHERE cellno LIKE '0306%' AND dt = CURDATE() AND mt_calls = 1"));
		}
	}
}
