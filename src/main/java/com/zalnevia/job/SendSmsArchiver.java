package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that copies the send_sms rows queued up to its start into send_sms_archive, stamped
 * with now(), and then deletes them from send_sms.
 */
public class SendSmsArchiver implements Job {

	private static Logger log = Logger.getLogger(SendSmsArchiver.class);
	private static String query = null;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		SchedulerClass localSchedulerClass = null;
		Object obj = null;
		try {

			obj = new SendSmsArchiver();
			localSchedulerClass = new SchedulerClass(context, obj);
			log.info("executer  ::  " + localSchedulerClass.getClass().getName());

		} catch (Exception ex) {
			log.error("Exception : ", ex);
		}
	}
	
	/* to move sms data from send_sms to send_sms_archive table */
	public void archieveSendSmsTable() {
		Connection conn = null;
		Integer dmlExecuteStatus = -100;
		try {
			conn = DBConnectionManager.getInstance().getConnection();

			// Rows queued after this read are left in send_sms for the next run.
			Object lastId = DBHelper.getInstance().singleResult("select max(id) from send_sms", conn);
			dmlExecuteStatus = insertIntoSendSmsArchieve(conn, lastId);

			// send_sms rows are deleted only after the copy returns 100. On -100 its rows are left in
			// place so nothing is lost.
			if (dmlExecuteStatus == 100) {
				log.info("record_archived_success");
				dmlExecuteStatus = -100;
				dmlExecuteStatus = deleteFromSendSms(conn, lastId);

				if (dmlExecuteStatus == 100) {
					log.info("record_deleted_success");
				} else {
					log.warn("record_not_deleted_failure");
				}

			} else {
				log.warn("record_not_archived_failure");
			}

		} catch (DatabaseException e) {
			log.error("DatabaseException", e);

		} finally {
			if (conn != null) {
				try {
					// The connection goes back to DBConnectionManager instead of being closed.
					DBConnectionManager.getInstance().returnConnection(conn);
				} catch (DatabaseException e) {
					log.error("DatabaseException");
				}
			}
			log.info("all_done");

		}

	}

	private Integer insertIntoSendSmsArchieve(Connection conn, Object lastId) {
		query = "insert into send_sms_archive (cellno, type, dt, send_dt, status, crop_focus_id, location_id, " 
				+ "news_sms_id, archived_dt) " + "select " 
				+ " cellno, type, dt, send_dt, status, crop_focus_id, location_id, news_sms_id, now() from send_sms where id <= ?";

		try {
			log.info("query : " + query);
			DBHelper.getInstance().executeDml(query, conn, lastId);
			return 100;
		} catch (DatabaseException e) {

			log.error("DatabaseException");
			return -100;
		}
	}

	private Integer deleteFromSendSms(Connection conn, Object lastId) {
		// Deletes only the rows up to the id the copy above went to, so a row added since stays.
		query = "DELETE FROM send_sms WHERE id <= ?";

		try {
			log.info("query : " + query);
			DBHelper.getInstance().executeDml(query, conn, lastId);
			return 100;
		} catch (DatabaseException e) {

			log.error("DatabaseException");
			return -100;
		}
	}

}
