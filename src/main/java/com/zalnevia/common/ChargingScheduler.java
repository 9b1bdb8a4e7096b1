/*
 * Runs as a Quartz job that drives subscription billing and SMS delivery over the subscriber
 * tables, taking service ids, shortcode and message texts from ConfigurationLoader and sending
 * through CPAMain's message sender. Each public task takes a connection from DBConnectionManager,
 * selects its rows and loops over them, using Thread.sleep pauses to throttle the work.
 * doSubCharging either sends a first charging request or grants a seven-day free trial, and
 * doWeeklyCharging sends renewal charging requests. sendPreRenewal and PurgeUncharged queue texts
 * into send_sms with status -100, which sendSms later delivers and marks 100. Local numbers are
 * turned into 92-prefixed msisdns and back by swapping the leading digits.
 */
package com.zalnevia.common;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.cpa.CPAMain;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class ChargingScheduler implements Job {
	private static Properties prop = new Properties();
	private static final Logger logger = Logger
			.getLogger(ChargingScheduler.class);

	/**
	 * These codes are plain instance strings; doSubCharging's free-trial branch passes
	 * SIP_ACTION_SUBSCRIPTION and SIP_RESPONSE_SUCCESS to the SIP logger.
	 */
	public String SIP_ACTION_SUBSCRIPTION = "1";
	public String SIP_ACTION_UNSUBSCRIPTION = "2";
	public String SIP_ACTION_AUTO_RENEWAL = "3";
	public String SIP_RESPONSE_SUCCESS = "1";
	public String SIP_RESPONSE_ALREADY_DONE = "2";
	public String CPA_RESPONSE_SUCCESS = "1";
	public String CPA_RESPONSE_FAILURE = "2";

	/**
	 * The Quartz entry point does no work itself: it hands a fresh instance and the job context to
	 * SchedulerClass, and only prints exceptions, so nothing is thrown back to Quartz.
	 */
	public void execute(JobExecutionContext context) {
		// this is because this class implements Job interface
		Object obj = null;

		try {

			obj = new ChargingScheduler();
			SchedulerClass sc = new SchedulerClass(context, obj);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doSubCharging() {

		try {
			// The service id is parsed on each run; a non-numeric property throws here and the
			// outer catch ends the run before any row is touched.
			int freeServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("FREE_SERVICE_ID"));
			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			String freeTrialOn = ConfigurationLoader.getProperty("FREE_TRIAL");
			// This picks subscribers never tried (attempt 0, no response) and those tried once at
			// least two hours ago without a '1' response, at most 45 per run.
			String query = "SELECT * FROM subscriber WHERE (charging_attempt=0 and response is null )or (charging_attempt=1 and sub_dt <= Date_sub(now(), interval 2 hour) and response!='1') limit 45";

			Connection conn = DBConnectionManager.getInstance().getConnection();

			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			if (rows == null || rows.size() <= 0) {
				return;
			}
			String messageText = "", cellno, msisdn;
			int i = 1;

			for (Map<String, Object> row : rows) {
				// i starts at 1, so the one-second pause comes before rows 10, 20, 30 and 40;
				// together with the 100 ms after each row, a full batch of 45 sleeps about 8.5
				// seconds.
				if (i % 10 == 0)
					Thread.sleep(1000);

				cellno = (String) row.get("cellno");
				boolean charge = true;
				// When the trial is on, a number already in free_trial_subscriber is charged, and
				// any other number gets the trial branch below.
				if (freeTrialOn.equals("ON")) {
					charge = checkAlreadyFreeTrial(cellno, conn);
				}
				if (charge) {

					// Setting response to -1 before sending takes the row out of the first branch
					// of the selection query, so the next run will not send the same first request
					// again.
					query = "update subscriber set response=-1 where cellno=?";
					DBHelper.getInstance().executeDml(query, conn, cellno);
					// For example, cellno 03001234567 becomes msisdn 923001234567.
					sendChargingSmsSub("92" + cellno.substring(1));

				} else {
					messageText = ConfigurationLoader
							.getProperty("SUB_SMS_FREE_TRIAL");

					int subServiceId = Integer
							.valueOf(ConfigurationLoader
									.getProperty("SUB_SERVICE_ID"));
					// cal ends up seven days from now, matching the expiry_date written below, and
					// is passed to the SIP logger as the date.
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.add(Calendar.DATE, 7);
					query = "INSERT INTO free_trial_subscriber (cellno,dt,expiry_date) VALUES (?,now(),date_add(now(),interval 7 day))";
					DBHelper.getInstance().executeDml(query, conn, cellno);
					// The upsert also covers an existing subscriber row, and charging_attempt=2
					// keeps the number out of both branches of the selection query.
					query = "Insert into subscriber(cellno,sub_dt,lang,is_active,expiry_date,charging_attempt,is_free_trial) values(?,now(),1,true, date_add(now(), interval 7 day),2,true) ON DUPLICATE KEY UPDATE sub_dt=now(),lang=1,is_active=true,expiry_date=date_add(now(), interval 7 day),is_free_trial=true,charging_attempt=2";
					DBHelper.getInstance().executeDml(query, conn, cellno);

					msisdn = "92" + cellno.substring(1);
					// SIP logging success
					CPAMain.getInstance()
							.getSipLogger()
							.log(subServiceId, msisdn,
									SIP_ACTION_SUBSCRIPTION,
									cal.getTime(), SIP_RESPONSE_SUCCESS);
					// The trial welcome text goes out on the free service id, not the subscription
					// one.
					CPAMain.getInstance()
							.getMessageSender()
							.sendMt(freeServiceId, null, messageText,
									shortcode, msisdn);
				}
				Thread.sleep(100);
				i++;
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs a single weekly charging pass outside the scheduler and then exits the JVM explicitly.
	 */
	public static void main(String[] args) {
		CPAMain.getInstance().init();
		ChargingScheduler cs = new ChargingScheduler();
		cs.doWeeklyCharging();
		System.exit(0);
	}

	public void doWeeklyCharging() {
		try {
			// This selects active subscribers whose expiry date falls between 30 days ago and
			// today, who subscribed before today, and who were not billed today.
			String query = "select * from subscriber where date(expiry_date) <= curdate() and date(expiry_date) >= date_sub(curdate(), interval 30 day) and is_active=1 and date(sub_dt) < curdate() and (date(last_billed_date) != curdate() or last_billed_date is null)";
			logger.info("Selecting chargables query:" + query);
			Connection conn = DBConnectionManager.getInstance().getConnection();
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			logger.info("Total chargables :" + rows.size());
			if (rows == null || rows.size() <= 0) {
				return;
			}
			int i = 1;
			for (Map<String, Object> row : rows) {
				logger.info("Current chargeable row" + row.toString());
				String cellno = (String) row.get("cellno");
				sendChargingSms("92" + cellno.substring(1));
				// Here the pause comes after the send, so one second is slept after every 20th
				// request.
				if (i % 20 == 0) {
					Thread.sleep(1000);
				}
				i++;
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	public void doTestCharging() {
		try {
			// This lists numbers from tmp_charging_list whose subscriber row was never charged or
			// was last charged more than seven days ago.
			String query = "SELECT tmp_charging_list.cellno AS cellno, subscriber.last_charge_dt AS last_charge_dt FROM tmp_charging_list INNER JOIN subscriber  ON tmp_charging_list.cellno = subscriber.cellno WHERE (subscriber.last_charge_dt  IS NULL OR NOW() > DATE_ADD(subscriber.last_charge_dt, INTERVAL 7 DAY))";
			logger.info("Selecting chargables query:" + query);
			Connection conn = DBConnectionManager.getInstance().getConnection();
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			logger.info("Total chargables :" + rows.size());
			if (rows == null || rows.size() <= 0) {
				return;
			}
			int i = 1;
			// Each row is only logged with its number and last charge date, with the same
			// one-second pause every 20 rows.
			for (Map<String, Object> row : rows) {
				logger.info("Current chargeable row" + row.toString());
				String cellno = (String) row.get("cellno");
				logger.info("cellno: " + cellno + ", lastChargeDt: "
						+ row.get("last_charge_dt") + ", do charging....");
				if (i % 20 == 0) {
					Thread.sleep(1000);
				}
				i++;
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	public void deleteFailed() {

		try {
			// In SQL, response!='1' is not true for a NULL response, so free-trial rows that never
			// got a response are not selected for deletion.
			String query = "SELECT * FROM subscriber WHERE charging_attempt=2 and response!='1' and sub_from='IVR'";

			Connection conn = DBConnectionManager.getInstance().getConnection();

			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			if (rows == null || rows.size() <= 0) {
				return;
			}

			int i = 1;
			for (Map<String, Object> row : rows) {
				String cellno = (String) row.get("cellno");

				query = "delete from subscriber where cellno=?";
				DBHelper.getInstance().executeDml(query, conn, cellno);
				i++;
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}

	}

	public void sendOstSms() {
		try {

			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			int freeServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("FREE_SERVICE_ID"));
			Connection conn = DBConnectionManager.getInstance().getConnection();
			String query = "SELECT * FROM ost_request WHERE status=0";
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			if (rows == null || rows.size() <= 0) {
				return;
			}
			String cellno, msisdn;
			int i = 1, ostId, id;
			for (Map<String, Object> row : rows) {
				id = (Integer) row.get("id");
				cellno = (String) row.get("cellno");
				msisdn = "92" + cellno.substring(1);
				int r;
				logger.info("sendOstSms()  msisdn: " + msisdn + " shortcode: "
						+ shortcode + "\n serviceId:" + freeServiceId);
				ostId = ((Integer) row.get("ost_id")).intValue();
				String messageText = ConfigurationLoader.getProperty("OST_URL");
				// The row is marked 100 whatever sendMt returns; only an exception stops the loop
				// before the update, which leaves that row at status 0 for the next run.
				r = CPAMain.getInstance().getMessageSender()
						.sendMt(freeServiceId, null, messageText, shortcode, msisdn);
				DBHelper.getInstance().executeDml(
						"update ost_request set status=100 where id=?", conn,
						id);
				if (i % 10 == 0)
					Thread.sleep(1000);
				i++;
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	public void sendSms() {
		try {

			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			int freeServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("FREE_SERVICE_ID"));
			Connection conn = DBConnectionManager.getInstance().getConnection();
			// This drains the queue oldest first by dt, at most 550 rows per run; with the
			// one-second pause every tenth row, a full batch sleeps 55 seconds.
			String query = "SELECT * FROM send_sms WHERE status=-100 order by dt limit 550";
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			if (rows == null || rows.size() <= 0) {
				return;
			}
			String msgdata, msisdn, cellno;
			int i = 1, id;
			for (Map<String, Object> row : rows) {
				id = (Integer) row.get("id");
				cellno = (String) row.get("cellno");
				msisdn = (String) row.get("receiver");
				msgdata = (String) row.get("msgdata");
				logger.info("sendSms()  msisdn: " + msisdn + " shortcode: "
						+ shortcode + "\n serviceId:" + freeServiceId);
				int r;
				// A row with null msgdata is not sent but is still marked 100 with a send time, so
				// it leaves the queue.
				if (msgdata != null) {
					r = CPAMain.getInstance().getMessageSender()
							.sendMt(freeServiceId, null, msgdata, shortcode, msisdn);

				}
				DBHelper.getInstance().executeDml(
						"update send_sms set status=100,send_dt=now() where id=?",
						conn, id);
				if (i % 10 == 0)
					Thread.sleep(1000);
				i++;
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			e.printStackTrace();
		}
	}

	public void sendPreRenewal() {
		try {

			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			int freeServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("FREE_SERVICE_ID"));

			Connection conn = DBConnectionManager.getInstance().getConnection();
			// This selects every subscriber whose expiry date is tomorrow, whatever its is_active
			// value.
			String query = "select * from subscriber where date(expiry_date)=date_add(curdate(), interval 1 day)";
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			logger.info("sendPreRenewal() sending to Total " + rows.size()
					+ " Subscribers");
			if (rows == null || rows.size() <= 0) {
				return;
			}
			String cellno, msisdn;
			boolean isFreeTrial;
			int i = 1;
			for (Map<String, Object> row : rows) {
				cellno = (String) row.get("cellno");
				isFreeTrial = (boolean) row.get("is_free_trial");
				msisdn = "92" + cellno.substring(1);

				logger.info("sendPreRenewal()  msisdn: " + msisdn
						+ " shortcode: " + shortcode + "\n serviceId:"
						+ freeServiceId);
				String messageText = "";
				// The message depends on whether the current period is a free trial, read from the
				// is_free_trial column.
				if (isFreeTrial) {
					messageText = ConfigurationLoader
							.getProperty("PRERENEW_SMS_FREE_TRIAL");
				} else {
					messageText = ConfigurationLoader
							.getProperty("PRERENEW_SMS");
				}
				// The text is only queued with status -100 and an already 92-prefixed receiver;
				// sendSms delivers it later.
				query = "INSERT INTO send_sms (dt,msgdata,receiver,status) VALUES (now(),?,?,-100)";
				DBHelper.getInstance().executeDml(query, conn, messageText,
						msisdn);
				if (i % 10 == 0)
					Thread.sleep(1000);
				i++;
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first-subscription charging request on the subscription service id and records it
	 * in charging_request under the same request id that goes into the callback parameters.
	 */
	private void sendChargingSmsSub(String msisdn) {
		try {
			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			int subServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("SUB_SERVICE_ID"));
			logger.info("sendChargingSms()  msisdn: " + msisdn
					+ " shortcode: " + shortcode + "\n serviceId:"
					+ subServiceId);
			Connection conn = DBConnectionManager.getInstance().getConnection();
			HashMap<String, String> callbackParameter = new HashMap<String, String>();
			Date dt = new Date();
			// The request id is the current time in milliseconds, which ties the charging_request
			// row to the callback.
			String requestId = String.valueOf(dt.getTime());
			callbackParameter.put("from", "IVR");
			callbackParameter.put("serviceId", String.valueOf(subServiceId));
			callbackParameter.put("requestid", requestId);
			callbackParameter.put("msisdn", msisdn);
			ConfigurationLoader.getProperty("SUB_SMS");
			// The stored number goes back to local form, e.g. 923001234567 becomes 03001234567.
			int CHARGING_REQUEST_ID = DBHelper
					.getInstance()
					.executeDml(
							"Insert into charging_request (requestId,cellno,send_dt) values (?,?,now()) ",
							conn,
							new Object[] { requestId, "0" + msisdn.substring(2) })
					.intValue();
			logger.info("sending MT requestid: " + requestId + " msisdn: "
					+ msisdn);
			CPAMain.getInstance()
					.getMessageSender()
					.sendMt(subServiceId, null,
							ConfigurationLoader.getProperty("SUB_SMS"),
							ConfigurationLoader.getProperty("SHORTCODE"),
							msisdn, true, 1, callbackParameter);
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as sendChargingSmsSub, but it uses RENEW_SERVICE_ID, the charging_request_renewal
	 * table and the RENEW_SMS text, and sets no "from" callback parameter.
	 */
	private void sendChargingSms(String msisdn) {
		try {
			String shortcode = ConfigurationLoader.getProperty("SHORTCODE");
			int ServiceId = Integer.valueOf(ConfigurationLoader
					.getProperty("RENEW_SERVICE_ID"));
			logger.info("sendChargingSms()  msisdn: " + msisdn
					+ " shortcode: " + shortcode + "\n serviceId:"
					+ ServiceId);
			Connection conn = DBConnectionManager.getInstance().getConnection();
			HashMap<String, String> callbackParameter = new HashMap<String, String>();
			Date dt = new Date();
			String requestId = String.valueOf(dt.getTime());
			callbackParameter.put("serviceId", String.valueOf(ServiceId));
			callbackParameter.put("requestid", requestId);
			callbackParameter.put("msisdn", msisdn);
			ConfigurationLoader.getProperty("SUB_SMS");
			int CHARGING_REQUEST_ID = DBHelper
					.getInstance()
					.executeDml(
							"Insert into charging_request_renewal (requestId,cellno,send_dt) values (?,?,now()) ",
							conn,
							new Object[] { requestId, "0" + msisdn.substring(2) })
					.intValue();
			logger.info("sending MT requestid: " + requestId + " msisdn: "
					+ msisdn);
			CPAMain.getInstance()
					.getMessageSender()
					.sendMt(ServiceId, null,
							ConfigurationLoader.getProperty("RENEW_SMS"),
							ConfigurationLoader.getProperty("SHORTCODE"),
							msisdn, true, 1, callbackParameter);
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Moves active subscribers whose expiry date was 30 or 60 days ago to
	 * subscriber_unsub, removes them from the subscriber table and queues a
	 * notification sms
	 */
	public void PurgeUncharged() {
		try {
			logger.info("PurgeUncharged Called");
			logger.info("Creating  DB Connection ");
			Connection conn = DBConnectionManager.getInstance().getConnection();
			String query = "select * from subscriber where is_active=true and (date(expiry_date)=date_sub(curdate(),interval 30 day) or date(expiry_date)=date_sub(curdate(),interval 60 day))";
			List<Map<String, Object>> rows = DBHelper.getInstance().query(
					query, conn);
			logger.info("Going to Purge " + rows.size()
					+ " Uncharged Subscribers");
			if (rows == null || rows.size() <= 0) {
				return;
			}
			String cellno, msgdata;
			for (Map<String, Object> row : rows) {
				cellno = (String) row.get("cellno");
				logger.info("Purging cellno " + cellno);

				// INSERT ... SELECT copies the subscriber's own columns with null as the first
				// column, now() as the unsubscribe time and the reason 'PURGED_UNCHARGED'.
				query = "Insert into subscriber_unsub SELECT null,cellno, sub_dt,lang,last_call_dt,now(),sub_from,'PURGED_UNCHARGED' FROM subscriber where cellno=? and is_active=?";
				Integer rs = DBHelper.getInstance().executeDml(query, conn,
						cellno, true);
				// The delete runs only when the copy added a row, so a subscriber is never removed
				// without an archived copy.
				if (rs > 0) {
					DBHelper.getInstance().executeDml(
							"Delete from subscriber where cellno=?", conn,
							cellno);
				}
				// The notice is queued whether or not the row was moved.
				logger.info("Sending Purged sms to cellno " + cellno);
				msgdata = "Aap ki Telenor Drama ki subscription adam adayegi ki waja se khatam ki ja rahi hai. Service hasil karne ke liye recharge kar k 5300 milaiye";
				query = "INSERT INTO send_sms (dt,msgdata,receiver,status) VALUES (now(),?,?,-100)";
				DBHelper.getInstance().executeDml(query, conn, msgdata,
						"92" + cellno.substring(1));
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when free_trial_subscriber already holds the number; when the lookup throws,
	 * the error is logged at info level and false is returned, so the caller takes the number as a
	 * new trial.
	 */
	public boolean checkAlreadyFreeTrial(String cellno, Connection conn) {
		String query = "SELECT * FROM free_trial_subscriber WHERE cellno=?";
		try {
			Map<String, Object> rs = DBHelper.getInstance().firstRow(query,
					conn, cellno);
			if (rs != null) {
				logger.info("Subscriber " + cellno
						+ " has already availed the free trial");
				return true;
			}
			logger.info("Subscriber " + cellno + " new free trial");
			return false;
		} catch (Exception e) {
			logger.info("Exception", e);
		}
		return false;
	}
}
