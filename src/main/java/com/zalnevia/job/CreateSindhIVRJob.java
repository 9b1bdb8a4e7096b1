/*
 * Creates a daily Sindh outbound call campaign and adds one mobile-terminated call to usage stats
 * for each targeted subscriber. A run starts in createValidatedAdvisoryJob, which opens the slave
 * connection and hands it to createAdvisoryJob. That method opens the outdialer connection, where
 * createAdvisorySubJob asks createAutoWeatherList for a filled list id and then inserts a job row
 * referencing it. The stats insert follows on the slave connection. All steps share the static
 * query field, assigning it right before each statement, and log failures instead of throwing
 * them.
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

public class CreateSindhIVRJob implements Job {

	private static Logger logger = Logger.getLogger(CreateSindhIVRJob.class);
	/**
	 * One static field for every instance and method; each step overwrites it immediately before
	 * executing.
	 */
	private static String query = null;

	private static Boolean isExecuting = false;

	/**
	 * Passes a new instance and the Quartz context to a SchedulerClass; any Exception is only
	 * logged, so execute returns normally.
	 */
	public void execute(JobExecutionContext context) {

		Job job = null;

		try {
			job = new CreateSindhIVRJob();
			SchedulerClass worker = new SchedulerClass(context, job);
			logger.info(worker.getClass().getName());
		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}

	/**
	 * The slave connection opened here is closed in finally even when createAdvisoryJob fails;
	 * connection errors reach the catch, which also sets isExecuting to false.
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
	 * conn serves only the stats insert. The outdialer connection belongs to this method and is
	 * closed in finally, which runs after the early returns too.
	 */
	public void createAdvisoryJob(Connection conn) {

		logger.info(" ------- starting job A ------- ");
		Connection connV2A = null;

		try {

			String v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
			String V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
			String V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");

			// An outdialer connection failure is logged and ends the run, so no calls are counted
			// below when no list or job could be created.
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

			query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, "
					+ "mo_sms, mt_sms, mo_ussd, province) select cellno, now(), "
					+ "last_sub_dt, 0, 1, 0, 0, 0, province from subscriber where "
					+ "province = 'sindh' AND IFNULL(district, 'unknown') != 'unknown' AND status > 0 AND "
					+ "bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500) "
					+ "ON DUPLICATE KEY UPDATE mt_calls = IFNULL(mt_calls, 0) + 1";

			// Applies the list filters from createAutoWeatherList to subscriber rather than
			// subscriber_zalnevia. NULL and 'unknown' districts are both excluded. New keys get
			// mt_calls 1; a unique-key collision adds one, e.g. 4 becomes 5 and NULL becomes 1.
			try {
				DBHelper.getInstance().executeDml(query, conn, new Object[] {});
			} catch (DatabaseException e) {
				// A failed stats insert is only logged; the list and job already created remain.
				logger.error("DatabaseException", e);
			}
		} catch (Exception e) {
			// Catches remaining exceptions thrown in this method and logs them at info level
			// instead of passing them to the caller.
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
	 * A job row is inserted only when the list id is above zero, so a -100 from
	 * createAutoWeatherList skips it. A non-numeric SINDH_GENERAL_ADVISORY_SERVICE_ID throws
	 * NumberFormatException, which the generic catch logs.
	 */
	public void createAdvisorySubJob(Connection connV2) {

		logger.info("\n\n" + "-----------------------------------Advisory Job----------------------------------"
				+ "\n");

		try {

			Integer listId = createAutoWeatherList(connV2);
			logger.debug(" ------list id : " + listId);

			if (listId > 0) {
				String jobStartTime = ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_START_TIME");
				String jobEndTime = ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_END_TIME");
				// Bind order is title, OPERATOR as opt, service id, list id, daily start time,
				// daily end time, then both times again for job_start_dt and job_end_dt. CONCAT
				// prefixes today's date and a space, so an end time of 20:00:00 becomes today's
				// date followed by 20:00:00.
				query = "INSERT INTO job (" + " title, opt, service_id, list_id, daily_start_time, daily_end_time, "
						+ "job_start_dt, job_end_dt, job_share, "
						+ "status, isComplete, max_ptr, last_ptr, created_by, created_dt ) VALUES ( "
						+ "?,?,?,?, " + " ?, ?, CONCAT(CURDATE(), ' ', ?), CONCAT(CURDATE(), ' ', ?), " + "0, 0, b'0', "
						+ "0, 0, 'SCHEDULAR', NOW())";

				logger.debug(query);
				logger.debug("--------------- : "
						+ ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_JOB_TITLE") + " : "
						+ ConfigurationLoader.getProperty("OPERATOR") + " : "
						+ Integer.parseInt(ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_SERVICE_ID")
								.toString()));

				Integer insertionCheckStatus = DBHelper.getInstance().executeDml(query, connV2,
						new Object[] {
								ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_JOB_TITLE"),
								ConfigurationLoader.getProperty("OPERATOR"),
								Integer.parseInt(ConfigurationLoader.getProperty("SINDH_GENERAL_ADVISORY_SERVICE_ID")
										.toString()),
								listId, jobStartTime, jobEndTime, jobStartTime, jobEndTime });

				if (insertionCheckStatus > 0)
					logger.info("createAdvisoryJob() - :  SUCCESS  'job'  list ID : " + listId + " job created");
				else
					logger.warn("createAdvisoryJob() - :  in table  'job'  list ID : " + listId
							+ " record not entered");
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
	 * Yields the new list id, or -100 if the list row is not created or anything throws. An empty
	 * or uncounted list_<id> still returns its id, and the caller builds a job on it.
	 */
	private Integer createAutoWeatherList(Connection connV2) {
		try {
			Integer latestId = -1;
			query = "INSERT INTO list (id, total_record, created_dt) VALUES (null, ?, NOW())";

			// total_record starts at -100. rows.get(0) is read as the generated key through its
			// string form, so a key of 12 names the table list_12.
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

				// The table must exist before this copy. substring(cellno, 2) removes the leading
				// character, so 'x456' is stored as '456'; the filters match the stats insert but
				// read subscriber_zalnevia.
				query = "insert into list_" + latestId + " "
						+ "(cellno, lang, sub_name, srvc_id, province, "
						+ "district, tehsil, lat, lng, sub_dt) "
						+ " select substring(cellno, 2) as cellno, lang, sub_name, srvc_id, province, "
						+ " district, tehsil, lat, lng, last_sub_dt from subscriber_zalnevia where province = 'sindh' AND "
						+ "IFNULL(district, 'unknown') != 'unknown' AND "
						+ "status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500)";

				logger.info("List_" + latestId + "Insert_Query : " + query);

				DBHelper.getInstance().executeDml(query, connV2, new Object[] {});

				query = "select count(*) from list_" + latestId;
				Long listCount = null;
				// count(*) is cast to Long; a different type raises ClassCastException, which is
				// logged before -100 is returned.
				listCount = (Long) DBHelper.getInstance().singleResult(query, connV2, new Object[] {});
				if (listCount != null) {
					// A zero count leaves total_record at -100, because only positive counts are
					// written back.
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
