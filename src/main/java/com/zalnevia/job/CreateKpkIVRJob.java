/*
 * Builds a daily KPK outbound call campaign and counts one mobile-terminated call per targeted
 * subscriber. createValidatedAdvisoryJob opens the slave connection and passes it to
 * createAdvisoryJob. That method opens an outdialer connection for createAdvisorySubJob, which
 * gets a list id from createAutoWeatherList before it inserts the job row that points at that
 * list. The usage-stats insert then runs on the slave connection. Each step writes its SQL into
 * the shared static query field before it executes, and failures are logged rather than thrown.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class CreateKpkIVRJob implements Job {

	private static Logger logger = Logger.getLogger(CreateKpkIVRJob.class);
	/**
	 * Static, so every instance and method writes this same field; each step sets it just before
	 * running it.
	 */
	private static String query = null;

	private static Boolean isExecuting = false;

	/**
	 * Hands a fresh instance of this class and the Quartz context to a SchedulerClass; an
	 * Exception is logged and not rethrown, so the scheduler sees a normal return.
	 */
	public void execute(JobExecutionContext context) {

		Job job = null;

		try {
			job = new CreateKpkIVRJob();
			SchedulerClass worker = new SchedulerClass(context, job);
			logger.info(worker.getClass().getName());
		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}

	/**
	 * Owns the slave connection and closes it in finally whether or not createAdvisoryJob
	 * completes; a connection failure lands in the catch, which also resets isExecuting.
	 */
	public void createValidatedAdvisoryJob() {
		logger.info("createValidatedAdvisoryJob_isExecuting_false_execution_started");

		Connection conn = null;

		try {

			logger.info("createValidatedAdvisoryJob_getting_obd_validator_record");
			String dbUrl = ConfigurationLoader.getProperty("slave.db.url");
			String dbUser = ConfigurationLoader.getProperty("slave.db.user");
			String dbPassword = ConfigurationLoader.getProperty("slave.db.password");
			conn = DBConnectionManager.getInstance().getConnection(dbUrl, dbUser, dbPassword);

			createAdvisoryJob(conn);

		} catch (Exception e) {
			isExecuting = false;
			logger.error("Exception -- inside createValidatedAdvisoryJob() -- : ", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("SQLException -- inside finally conn.close() -- : ", e);
				}
			}
		}
	}

	/**
	 * Uses conn only for the usage-stats insert; the outdialer connection opened here is closed in
	 * this method's finally, which also runs after the early returns below.
	 */
	public void createAdvisoryJob(Connection conn) {

		logger.info(" ------- starting job A ------- ");
		Connection connV2A = null;

		try {

			String v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
			String V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
			String V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");

			// A failure to connect to the outdialer database is logged here and ends the run, so
			// no calls are counted below when no list or job could be created.
			try {
				connV2A = DBConnectionManager.getInstance().getConnection(v2AUrl, V2Auser, V2Apassword);
				createAdvisorySubJob(connV2A);
			} catch (SQLException e) {
				logger.error("SQLException", e);
				return;
			} catch (DatabaseException e) {
				logger.error("SQLException", e);
				return;
			}

			// starting summary table for advisory jobs
			query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, "
					+ "mo_sms, mt_sms, mo_ussd, province) select cellno, now(), "
					+ "last_sub_dt, 0, 1, 0, 0, 0, province from subscriber where "
					+ "province = 'kpk' AND IFNULL(district, 'unknown') != 'unknown' AND status > 0 AND "
					+ "bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500) "
					+ "ON DUPLICATE KEY UPDATE mt_calls = IFNULL(mt_calls, 0) + 1";

			// Uses the same filters as the list in createAutoWeatherList, but reads from
			// subscriber, not subscriber_zalnevia. IFNULL drops both NULL and 'unknown' districts. A
			// new key starts with mt_calls 1; on a unique-key collision mt_calls goes up by one,
			// e.g. 2 becomes 3 and NULL becomes 1.
			try {
				DBHelper.getInstance().executeDml(query, conn, new Object[] {});

			} catch (DatabaseException e) {
				logger.error("DatabaseException", e);
			}
			// end summary table entry
		} catch (Exception e) {
			// Logs any other exception from this method at info level, so it never reaches the
			// caller's catch.
			logger.info("seviour failure may day may day", e);

		} finally {
			if (connV2A != null) {
				try {
					connV2A.close();
				} catch (SQLException e) {
					logger.error("connV2A cannot be closed", e);
				}
			}
		}
	}

	/**
	 * Creates the job only for a positive list id, so the -100 failure value goes to the else
	 * branch. Errors, including a NumberFormatException from a non-numeric
	 * KPK_GENERAL_ADVISORY_SERVICE_ID, are logged and not passed on.
	 */
	public void createAdvisorySubJob(Connection connV2) {

		logger.info("\n\n" + "-----------------------------------Advisory Job----------------------------------"
				+ "\n");

		try {

			Integer listId = createAutoWeatherList(connV2);
			logger.debug(" ------list id : " + listId);
			if (listId > 0) {

				String jobStartTime = ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_START_TIME");
				String jobEndTime = ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_END_TIME");
				// The eight placeholders bind in order: title, OPERATOR as opt, service id, list
				// id, daily start and end times, then the same two times again. CONCAT joins those
				// to today's date with a space, so a start time of 08:00:00 gives today's date
				// followed by 08:00:00.
				query = "INSERT INTO job (" + " title, opt, service_id, list_id, daily_start_time, daily_end_time, "
						+ "job_start_dt, job_end_dt, job_share, "
						+ "status, isComplete, max_ptr, last_ptr, created_by, created_dt ) VALUES ( "
						+ "?,?,?,?, " + " ?, ?, CONCAT(CURDATE(), ' ', ?), CONCAT(CURDATE(), ' ', ?), " + "0, 0, b'0', "
						+ "0, 0, 'SCHEDULAR', NOW())";

				logger.debug(query);
				logger.debug("--------------- : " + ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_JOB_TITLE")
						+ " : " + ConfigurationLoader.getProperty("OPERATOR") + " : "
						+ Integer.parseInt(ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_SERVICE_ID")
								.toString()));

				Integer insertionCheckStatus = DBHelper.getInstance().executeDml(query, connV2,
						new Object[] { ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_JOB_TITLE"),
								ConfigurationLoader.getProperty("OPERATOR"),
								Integer.parseInt(ConfigurationLoader.getProperty("KPK_GENERAL_ADVISORY_SERVICE_ID")
										.toString()),
								listId, jobStartTime, jobEndTime, jobStartTime, jobEndTime });

				if (insertionCheckStatus > 0)
					logger.info("createAdvisoryJob() - :  SUCCESS  'job'  list ID : " + listId + " job created");
				else
					logger.warn(
							"createAdvisoryJob() - :  in table  'job'  list ID : " + listId + " record not entered");
			} else {
				logger.error("createAdvisoryJob() - :  can't create job");
			}

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- createAdvisoryJob() -- : ", ex);
		} catch (Exception ex) {
			logger.error("Exception -- : ", ex);
		}
	}

	/**
	 * Returns the new list id, or -100 when the list row is not created or any step throws. The id
	 * is still returned when the filled table is empty or its count is null.
	 */
	private Integer createAutoWeatherList(Connection connV2) {
		try {
			Integer latestId = -1;
			query = "INSERT INTO list (id, total_record, created_dt) VALUES (null, ?, NOW())";

			// The list row starts with total_record -100. The first value in rows is read as the
			// generated id through its string form, so a key of 57 yields the table list_57.
			List rows = DBHelper.getInstance().insert(query, connV2, new Object[] { -100 });
			latestId = Long.valueOf("" + rows.get(0)).intValue();

			if (latestId > 0) {

				logger.info("query DONE : " + query);

				query = "CREATE TABLE list_" + latestId + " ( id int(11) NOT NULL AUTO_INCREMENT, "
						+ "cellno varchar(15) DEFAULT NULL, lang varchar(10) DEFAULT NULL, "
						+ "sub_name varchar(255) DEFAULT NULL, srvc_id varchar(255) DEFAULT NULL, "
						+ "province varchar(255) DEFAULT NULL, district varchar(255) DEFAULT NULL, "
						+ "tehsil VARCHAR(30) DEFAULT NULL, " + "lat DECIMAL(9, 6), lng DECIMAL(9, 6), "
						+ "sub_dt datetime DEFAULT NULL, PRIMARY KEY (id) )";

				DBHelper.getInstance().executeDml(query, connV2, new Object[] {});

				// substring(cellno, 2) drops each number's first character, so 'x123' is stored as
				// '123'; the filters match those of the stats insert but read subscriber_zalnevia.
				query = "insert into list_" + latestId + " "
						+ "(cellno, lang, sub_name, srvc_id, province, "
						+ "district, tehsil, lat, lng, sub_dt) "
						+ " select substring(cellno, 2) as cellno, lang, sub_name, srvc_id, province, "
						+ "district, tehsil, lat,  lng, last_sub_dt from subscriber_zalnevia where province = 'kpk' AND "
						+ "IFNULL(district, 'unknown') != 'unknown' AND "
						+ "status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500)";

				logger.info("List_" + latestId + "Insert_Query : " + query);

				DBHelper.getInstance().executeDml(query, connV2, new Object[] {});

				query = "select count(*) from list_" + latestId;
				Long listCount = null;
				// The cast expects count(*) as a Long; any other type throws ClassCastException,
				// which the generic catch logs before -100 is returned.
				listCount = (Long) DBHelper.getInstance().singleResult(query, connV2, new Object[] {});
				if (listCount != null) {
					// Only a positive count is written, so an empty list keeps total_record at
					// -100.
					if (listCount > 0) {
						query = "update list set total_record = ? where id = ?";
						DBHelper.getInstance().executeDml(query, connV2,
								new Object[] { Integer.valueOf(listCount.toString()), latestId });
					} else {
						logger.info("listCount_size_is_less_than_zero");
					}
				} else {
					logger.info("listCount_NULL");
				}
			} else {
				logger.warn("createAutoWeatherList() - :  in table 'list' 'list_" + latestId + " record not entered");
				return -100;
			}
			return latestId;

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- createAutoWeatherList() -- : ", ex);
		} catch (Exception ex) {
			logger.error("Exception -- createAutoWeatherList() -- : ", ex);
		}
		return -100;
	}
}
