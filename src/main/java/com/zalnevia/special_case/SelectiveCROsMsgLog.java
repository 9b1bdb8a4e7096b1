/*
 * Quartz job that copies new incoming SMS rows from a configured set of MSISDNs into a separate
 * table and replies to each sender. execute hands a fresh instance to SchedulerClass.
 * insertIntoReceiveSmsLogSpecial reads the newest timestamp already copied, builds a query for
 * later rows through prepareRecieveSmsLogsQuery, inserts each match and sends the configured
 * reply. The static isExecuting flag and query string are shared by every instance, so while a run
 * is in progress any other call only logs a warning. sendReminderSms2Cros sends a separate
 * reminder text to the same MSISDN list without touching the database.
 */
package com.zalnevia.special_case;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.SMSHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SelectiveCROsMsgLog implements Job {

	private static Logger logger = Logger.getLogger(SelectiveCROsMsgLog.class);
	private static String query = null;
	/**
	 * Set true once a connection is obtained and reset to false on every return and catch path; if
	 * it stayed true, every later run would be skipped.
	 */
	private static Boolean isExecuting = false;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		SelectiveCROsMsgLog obj = null;
		try {
			// A new instance, not this one, is passed with the context to SchedulerClass; only
			// that class's name is logged, and any exception is logged rather than rethrown.
			obj = new SelectiveCROsMsgLog();

			SchedulerClass localSchedulerClass = new SchedulerClass(context, obj);
			logger.info(localSchedulerClass.getClass().getName());
		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}

	public void insertIntoReceiveSmsLogSpecial() {
		Connection conn = null;

		if (isExecuting == false) {
			try {
				conn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("db.url"),
						ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password"));

				isExecuting = true;
				String dtReceiveSmsLogSpecial = null;

				query = "Select dt from receive_sms_log_special order by dt desc limit 1";
				// The newest dt in the special table acts as a watermark: only receive_sms_log
				// rows strictly later than it are fetched.
				Object latestDt = DBHelper.getInstance().singleResult(query, conn);
				dtReceiveSmsLogSpecial = latestDt == null ? null : latestDt.toString();

				logger.info("insertIntoReceiveSmsLogSpecial___RecieveSmsLogsQuery__dt : " + dtReceiveSmsLogSpecial);

				// An empty special table gives no watermark, so nothing is copied; the table must
				// already hold a row before this job does any work.
				if (dtReceiveSmsLogSpecial == null || dtReceiveSmsLogSpecial.isEmpty()
						|| dtReceiveSmsLogSpecial.equals("")) {
					isExecuting = false;
					logger.warn("insertIntoReceiveSmsLogSpecial___receive_sms_log_special__dt___NOT_FOUND");
					conn.close();
					return;
				}
				// Keeps the text before the first '.', so a value ending in '.0' is compared
				// without that suffix; each row's dt is cut the same way below.
				dtReceiveSmsLogSpecial = dtReceiveSmsLogSpecial.substring(0, dtReceiveSmsLogSpecial.indexOf("."));
				logger.info(
						"insertIntoReceiveSmsLogSpecial___receive_sms_log_special__dt___" + dtReceiveSmsLogSpecial);

				List<Map<String, Object>> smsLogs = null;

				query = prepareRecieveSmsLogsQuery(dtReceiveSmsLogSpecial);
				logger.info("insertIntoReceiveSmsLogSpecial___RecieveSmsLogsQuery :\n" + query);
				smsLogs = DBHelper.getInstance().query(query, conn);

				if (smsLogs == null || smsLogs.isEmpty() || smsLogs.size() < 1) {
					isExecuting = false;
					logger.info("insertIntoReceiveSmsLogSpecial___NO_RECORDS_IN_receive_sms_log");
					conn.close();
					return;
				}

				// Order of columns id, dt, msisdn, shortcode, serviceid,
				// correlationid, msgdata
				for (Map<String, Object> smsLogRecord : smsLogs) {
					Integer id = (Integer) smsLogRecord.get("id");
					String dt = smsLogRecord.get("dt").toString();
					dt = dt.substring(0, dt.indexOf("."));
					String msisdn = (String) smsLogRecord.get("msisdn");
					String shortCode = (String) smsLogRecord.get("shortcode");
					Integer serviceId = (Integer) smsLogRecord.get("serviceid");
					Integer correlationId = (Integer) smsLogRecord.get("correlationid");
					String msgData = (String) smsLogRecord.get("msgdata");

					logger.info(id + " | " + dt + " | " + msisdn + " | " + shortCode + " | " + serviceId + " | "
							+ correlationId + " | " + msgData);

					query = "insert into receive_sms_log_special (id, dt, msisdn, shortcode, serviceid, correlationid, msgdata, is_processed) Values (?,?, ?,?, ?,?, ?,?)";
					// Each row keeps its original id and dt and gets is_processed -100; its dt
					// becomes the next run's watermark, so later runs skip it.
					DBHelper.getInstance().executeDml(query, conn,id, dt, msisdn, shortCode, serviceId,  correlationId,msgData, -100);

					// Reply settings are re-read for every row; the SPECIAL_REPLY text goes to the
					// msisdn that sent the row.
					String smsUrl = ConfigurationLoader.getProperty("SMS_URL");
					String from = ConfigurationLoader.getProperty("SHORTCODE");
					String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
					String contentText = ConfigurationLoader.getProperty("SPECIAL_REPLY");

					SMSHelper.sendSMS(smsUrl, msisdn, from, smsc, contentText);
				}

				conn.close();
				isExecuting = false;

			} catch (SQLException ex) {
				logger.error("insertIntoReceiveSmsLogSpecial_SQLException", ex);
				isExecuting = false;
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					logger.error("insertIntoReceiveSmsLogSpecial_SQLException_____inception", e);
				}
			} catch (DatabaseException ex) {
				logger.error("insertIntoReceiveSmsLogSpecial_DatabaseException", ex);
				isExecuting = false;
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					logger.error("insertIntoReceiveSmsLogSpecial_SQLException_____inception", e);
				}
			} catch (Exception ex) {
				logger.error("insertIntoReceiveSmsLogSpecial_Exception", ex);
				isExecuting = false;
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					logger.error("insertIntoReceiveSmsLogSpecial_SQLException_____inception", e);
				}
			}

		} else {
			logger.warn("insertIntoReceiveSmsLogSpecial__already_running");
		}

	}

	/**
	 * Builds an IN list from the comma-separated SPECIAL_MSISDNs_LIST; firstChecker changes from
	 * -100 to 100 after the first entry, so only later entries get a leading comma. For the list
	 * a,b and watermark X the result is Select * from receive_sms_log where msisdn in ( 'a', 'b' )
	 * AND dt > 'X'. The result is also stored in the shared static query field.
	 */
	private String prepareRecieveSmsLogsQuery(String dt) {
		int firstChecker = -100;
		String msisdnsFromPropertiesFile = ConfigurationLoader.getProperty("SPECIAL_MSISDNs_LIST");
		String[] msisdnsList = msisdnsFromPropertiesFile.split(",");
		query = "Select * from receive_sms_log where msisdn in (";

		for (String msisdn : msisdnsList) {
			if (firstChecker == -100) {
				query += " '" + msisdn + "'";
				firstChecker = 100;
			} else {
				query += ", '" + msisdn + "' ";
			}
		}

		query += ") AND dt > '" + dt + "'";
		return query;
	}

	/**
	 * Sends the SPECIAL_WEATHER_REMINDER text to each listed MSISDN, regardless of isExecuting and
	 * with no database access.
	 */
	public void sendReminderSms2Cros() {
		String msisdnsFromPropertiesFile = ConfigurationLoader.getProperty("SPECIAL_MSISDNs_LIST");
		String[] msisdnsList = msisdnsFromPropertiesFile.split(",");

		for (String msisdn : msisdnsList) {
			String smsUrl = ConfigurationLoader.getProperty("SMS_URL");
			String from = ConfigurationLoader.getProperty("SHORTCODE");
			String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
			String contentText = ConfigurationLoader.getProperty("SPECIAL_WEATHER_REMINDER");

			SMSHelper.sendSMS(smsUrl, msisdn, from, smsc, contentText);
		}
	}

}
