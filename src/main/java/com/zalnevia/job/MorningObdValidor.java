/*
 * Provides checks and alerts for the outbound dialing schedule. execute hands a new instance and
 * the Quartz context to SchedulerClass. insertObdValidator adds an approved obd_validator row on
 * the db.url connection. isWeatherFine compares the location count with today's distinct weather
 * entries, and sendEmergencyAlertOfAutoWeather texts a message to configured numbers. Static and
 * instance methods share the static query field.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.SMSHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class MorningObdValidor implements Job {

	private static Logger logger = Logger.getLogger(MorningObdValidor.class);
	private static String query = null;

	public void execute(JobExecutionContext context) {

		Job job = null;

		try {
			job = new MorningObdValidor();
			SchedulerClass worker = new SchedulerClass(context, job);
			logger.info(worker.getClass().getName());
		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}

	/**
	 * Opens and closes its own connection. The row gets the current time, is_approved true and
	 * status -100, and any failure is only logged.
	 */
	public void insertObdValidator() {
		Connection conn = null;
		try {
			String dbUrl = ConfigurationLoader.getProperty("db.url");
			String dbUser = ConfigurationLoader.getProperty("db.user");
			String dbPassword = ConfigurationLoader.getProperty("db.password");

			conn = DBConnectionManager.getInstance().getConnection(dbUrl, dbUser, dbPassword);
			query = "INSERT INTO obd_validator (dt, is_approved, status) VALUES (NOW(), true, -100)";
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});
		} catch (Exception ex) {
			logger.error("DatabaseException -- insertObdValidator() -- : ", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("finally closing connection", e);
				}
			}
		}
	}

	/**
	 * Returns true only when both counts are non-null, positive and equal, for example 30
	 * locations other than id -100 and 30 distinct location ids in today's auto_weather rows. A
	 * result of 29 of 30, a null count or any exception returns false. conn stays open for the
	 * caller.
	 */
	public static boolean isWeatherFine(Connection conn) {
		try {
			Long totalLoctions = null;
			Long todaysEntries = null;

			query = "select count(*) from location where id != -100";
			totalLoctions = (Long) DBHelper.getInstance().singleResult(query, conn, new Object[] {});
			query = "SELECT count(distinct(location_id)) FROM auto_weather where date = DATE(NOW())";
			todaysEntries = (Long) DBHelper.getInstance().singleResult(query, conn, new Object[] {});

			if (totalLoctions != null && todaysEntries != null) {
				if (totalLoctions.equals(todaysEntries) && totalLoctions.intValue() > 0
						&& todaysEntries.intValue() > 0) {
					logger.info("WEATHER_FOUND_WITH_NO_ERROR___SUCCESS");
					return true;
				} else {
					logger.error("WEATHER_FOUND_WITH_ERROR___FAILURE");
					logger.error("totalLoctions : " + totalLoctions
							+ ", todaysEntries : " + todaysEntries);
					return false;
				}
			} else {
				logger.error("QUERY_FAILURE");
				return false;
			}
		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- : ", ex);
			return false;
		} catch (Exception ex) {
			logger.error("Exception -- : ", ex);
			return false;
		}
	}

	public static void sendEmergencyAlertOfAutoWeather(String alterMsg) {

		String cellnosFromPropertiesFile = "";
		cellnosFromPropertiesFile = ConfigurationLoader.getProperty("EMERGENCY_ALERTS_CELLNOS_FOR_AUTO_WEATHER");

		if (cellnosFromPropertiesFile != null) {
			// Entries are split on commas without trimming, so surrounding spaces reach sendSMS as
			// they are. A null property sends nothing, and each entry gets one SMS.
			String[] cellnosList = cellnosFromPropertiesFile.split(",");
			String smsUrl = ConfigurationLoader.getProperty("SMS_URL");
			String from = ConfigurationLoader.getProperty("SHORTCODE");
			String smsc = ConfigurationLoader.getProperty("SEND_SMSC");

			for (String cellno : cellnosList) {
				logger.error("SENDING_WEATHER_NOT_AVAILABLE_ALERT to cellno : "
						+ cellno + ", text : " + alterMsg);

				SMSHelper.sendSMS(smsUrl, cellno, from, smsc, alterMsg);
			}
		}
	}

}
