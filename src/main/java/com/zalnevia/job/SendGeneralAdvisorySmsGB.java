/*
 * Queues and sends the day's general weather advisory to subscribers in the gb province.
 * createGeneralAdvisorySendSmsQuery rebuilds a staging table of eligible subscribers. It copies
 * them into send_sms_gb as pending rows (status -100) and counts one outgoing SMS per subscriber
 * in sub_daily_usage_stats. pushGeneralAdvisorySmsContent reads a batch of today's pending rows
 * and the day's weather texts, marks the batch status 0 and hands slices of it to worker threads.
 * The static query field is shared by the two private readers, and a static flag lets only one
 * push run at a time.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.KannelStatusChecker;
import com.zalnevia.execute.SendAutoWeatherAdvisorySmsToSubscibersThreadGB;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendGeneralAdvisorySmsGB implements Job {
	private static Logger logger = Logger.getLogger(SendGeneralAdvisorySmsGB.class);
	private static String query = null;
	/**
	 * Set by compareAndSet when a push starts and cleared on every exit path. It is static, so it
	 * also guards across the fresh instances that execute creates.
	 */
	private static final AtomicBoolean ispushNewsSmsContentInstanceRunning = new AtomicBoolean(false);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		Object obj = null;
		SchedulerClass localSchedulerClass = null;

		try {

			// A new instance is built on each trigger. Only the static members carry over between
			// runs.
			obj = new SendGeneralAdvisorySmsGB();
			localSchedulerClass = new SchedulerClass(context, obj);
			logger.info(localSchedulerClass.getClass().getName());

		} catch (Exception ex) {
			// Any failure is only logged, so Quartz never receives a JobExecutionException from
			// this job.
			logger.error("execute() : ", ex);
		}
	}

	public void createGeneralAdvisorySendSmsQuery() {

		Connection conn = null;

		try {

			// Uses the slave database settings. The connection is closed in the finally block
			// whether or not the steps succeed.
			String url = ConfigurationLoader.getProperty("slave.db.url");
			String user = ConfigurationLoader.getProperty("slave.db.user");
			String password = ConfigurationLoader.getProperty("slave.db.password");

			conn = DBConnectionManager.getInstance().getConnection(url, user, password);

			String query = "select id from sms_push_general_advisory where is_sent <= 0 order by dt_created limit 1";
			logger.info(query);
			
			// Dropping and recreating the staging table leaves it empty on each run. Without this,
			// the insert below would collide with cellno primary keys from the previous run.
			query = "Drop TABLE IF EXISTS service_usage_stats_tmp_archive_gb";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});
			// Create a new table according to the selected parameters			
			query = "CREATE TABLE service_usage_stats_tmp_archive_gb (cellno VARCHAR(14) NOT NULL, sub_dt datetime DEFAULT NULL, district varchar(20) DEFAULT NULL,"
					+ "tehsil VARCHAR(30) NULL, lat DECIMAL(9, 6),lng DECIMAL(9, 6),"
					+ "`srvc_id` VARCHAR(20) DEFAULT NULL, PRIMARY KEY (cellno)) ENGINE=InnoDB";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});
			
			// Insert all subscribers into the temporary service usage table
			query = "insert into service_usage_stats_tmp_archive_gb (cellno, sub_dt, srvc_id, district,tehsil,lat,lng)"
					+ " select cellno ,last_sub_dt, srvc_id, district,tehsil,lat,lng from subscriber "
					+ " where province = 'gb' "
					+ " AND IFNULL(district, 'unknown') != 'unknown' "
					+ " AND IFNULL(tehsil, 'unknown') != 'unknown' "
					+ " AND IFNULL(lat, '0.0') != '0.0' "
					+ " AND IFNULL(lng, '0.0') != '0.0' "
					+ " AND status > 0"
					+ " AND bc_mode IN ('SMS', 'BOTH') "
					+ " AND alert_type IN (100, 500)";

			// Keeps only active gb subscribers with a known district and tehsil, non-null
			// coordinates other than '0.0', an SMS or BOTH delivery mode and alert type 100 or
			// 500.
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});

			// insert all advisory texts to be sent

			query = "insert into send_sms_gb (cellno, type, dt, sub_dt, status, district,tehsil,lat,lng, news_sms_id)"
					+ " select concat('92', substring(cellno,2)) as cellno, " + ConfigurationLoader.getProperty("ADVISORY_GB_GENERAL_ID")
					+ " , NOW(), sub_dt,-100, district, tehsil,lat,lng,NULL from service_usage_stats_tmp_archive_gb";

			// cellno is rewritten from the second character with a 92 prefix, e.g. '03001234567'
			// becomes '923001234567'. The type comes from ADVISORY_GB_GENERAL_ID as literal SQL
			// text. Status -100 is what getSubscribersList and the batch update in the push look
			// for.
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});

			// Finally copy this daily summary into subscriber daily usage statistics
			query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province)"
					+ " select cellno, curdate(), sub_dt, 0, 0, 0, 1, 0, 'gb' from service_usage_stats_tmp_archive_gb"
					+ " ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";

			// Each staged subscriber gets a row for today with mt_sms 1. If the insert collides
			// with an existing unique key, that row's mt_sms grows by one instead, with NULL
			// counted as 0.
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn, new Object[] {});

		} catch (DatabaseException ex) {
			// A failure at any step is logged and the later steps are skipped. Rows already
			// inserted into send_sms_gb stay without the matching usage update.
			logger.error("DatabaseException -- sendTestSms() -- : ", ex);
		} catch (Exception ex) {
			logger.error("Exception -- sendTestSms() -- : ", ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("inside finally close conn error");
			}
		}

	}

	//send pending general advisory sms from send_sms_gb to subscribers in worker threads
	public void pushGeneralAdvisorySmsContent() {
		
		// time1 is reset after each stage, so each log shows the milliseconds since the previous
		// stage. For example, 2,500,000 ns divided by 1,000,000 gives 2.5.
		long time1=System.nanoTime();
		long time2=0;
		double timeDiff = 0;

		logger.info("sendSMStosubscibers_level_1");

		// Only the caller that flips the flag from false to true proceeds. A concurrent caller
		// takes the else branch and returns at once.
		if (ispushNewsSmsContentInstanceRunning.compareAndSet(false, true)) {

			logger.info("sendSMStosubscibers_level_2");

			Connection conn = null;

			try {

				logger.info("**declaring KannelStatusChecker**");
				Double maxStoreSize = 0.0;
				Double storeSize = 0.0;

				// A missing TEST_ENV counts as 100, so the Kannel check still runs. Only zero or a
				// negative value skips it and uses a fixed 100.0, which must stay below
				// KANNEL_MAX_STORE_SIZE for sending to go on. A non-numeric value throws and is
				// caught below.
				int testingEnv = ConfigurationLoader.getProperty("TEST_ENV") == null ? 100
						: Integer.parseInt(ConfigurationLoader.getProperty("TEST_ENV"));

				if (testingEnv > 0) {

					KannelStatusChecker kannelStatusChecker = new KannelStatusChecker();
					logger.info("**getting storeSize**");
					storeSize = kannelStatusChecker.getStoreSize();

					logger.info("**storeSize : " + storeSize);
				} else {
					storeSize = 100.0;
				}

				maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));

				logger.info("store size : " + storeSize + " / maxStoreSize : " + maxStoreSize);

				// -100.0 is the value treated as a failed fetch. These early returns still pass
				// through finally, which clears the flag again.
				if (storeSize.equals(-100.0)) {
					logger.warn("store size cannot be fetched error");
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				}

				// Throttles sending: nothing is queued while the store already holds at least the
				// configured maximum.
				if (storeSize >= maxStoreSize) {
					logger.warn("store size is greater than maxStoreSize : " + storeSize + " / " + maxStoreSize);
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				}

				logger.info("sendSMStosubscibers_level_3");

				// slave db
				String DBurl = ConfigurationLoader.getProperty("slave.db.url");
				String DBuser = ConfigurationLoader.getProperty("slave.db.user");
				String DBpassword = ConfigurationLoader.getProperty("slave.db.password");

				conn = DBConnectionManager.getInstance().getConnection(DBurl, DBuser, DBpassword);

				time2=System.nanoTime();
				timeDiff = (double)(time2-time1)/1000000;
				time1=time2; 
				logger.info("get news text from sms_push_general_advisory"+"********"+"Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+ timeDiff+" ********");


				// get subscribers
				List<Map<String, Object>> subscribers = null;
				// null here means either no pending rows or a database error.
				subscribers = getSubscribersList(conn);

				time2=System.nanoTime();
				timeDiff = (double)(time2-time1)/1000000;
				time1=time2;
				logger.info("getSubscribersList"+"********"+"Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+ timeDiff+" ********");


				if (subscribers == null) {
					logger.info("pushNewsSmsContent()  -- subscriber not found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;
				}

				//get autoweather content
				HashMap<String, String> autoWeatherContents = getAutoWeatherSmsContent(conn);

				time2=System.nanoTime();
				timeDiff = (double)(time2-time1)/1000000;
				time1=time2;
				logger.info("getAutoWeatherSmsContent"+"********"+"Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+ timeDiff+" ********");


				if (subscribers == null || subscribers.isEmpty() || subscribers.size() <= 0) {
					logger.warn("sendSMStosubscibers__subscribers_NOT_found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;
				}

				if (autoWeatherContents == null || autoWeatherContents.isEmpty() || autoWeatherContents.size() <= 0) {
					logger.warn("sendSMStosubscibers__autoWeatherContents_NOT_found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;
				}
				
				// Missing numeric settings throw NumberFormatException, and a per-thread limit of
				// 0 throws ArithmeticException at the division. Both are caught and logged.
				String smsUrl = ConfigurationLoader.getProperty("SMS_URL_WITHOUT_UTF_8");
				String from = ConfigurationLoader.getProperty("SHORTCODE");
				String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
				Integer totalSubscribersInSingleThread = Integer
						.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));

				Integer startIndex = 0;
				Integer endIndex = 0;
				Integer totalSubscribers = subscribers.size();
				Integer totalThreads = 1;
				// This value is replaced in both branches below.
				totalThreads = subscribers.size() / totalSubscribersInSingleThread;
				totalSubscribers = subscribers.size();

				if (totalSubscribers <= totalSubscribersInSingleThread) {

					totalThreads = 1;
					endIndex = totalSubscribers;
				} else {
					// Ceiling of the division, e.g. 2500 subscribers at 1000 per thread give 3
					// threads over slices 0-1000, 1000-2000 and 2000-2500, and 2000 give 2.
					totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1) / totalSubscribersInSingleThread;
					endIndex = totalSubscribersInSingleThread;
				}

				// mark the fetched batch as picked up
				String query = "update send_sms_gb set status = 0 WHERE (id >=" + subscribers.get(0).get("id").toString()
						+ ") AND (id <=" + subscribers.get(subscribers.size() - 1).get("id").toString() + ")"
						+ " AND status = -100 AND type = ? AND date(dt) = curdate()";

				// Of the rows whose id lies between the first and last fetched ids, only those
				// getSubscribersList fetches (today's pending general advisory rows) are set to
				// status 0. This relies on getSubscribersList ordering by id, and it keeps the next
				// run, which selects only status -100, from fetching the same rows again.
				DBHelper.getInstance().executeDml(query, conn, ConfigurationLoader.getProperty("ADVISORY_GB_GENERAL_ID"));
				
				// Threads are started and not joined, so this method returns while they may still
				// be sending. Each thread gets the database settings rather than conn, which
				// finally closes on return.
				for (int i = 1; i <= totalThreads; i++) {
					
					// subList is a view over [startIndex, endIndex) of the shared list. The
					// weather map is passed to every thread.
					new Thread(
							new SendAutoWeatherAdvisorySmsToSubscibersThreadGB(DBurl,DBuser,DBpassword,smsUrl,from,smsc,
									subscribers.subList(startIndex, endIndex), autoWeatherContents, startIndex, endIndex))
											.start();

					startIndex = endIndex;

					// Full slices advance by the limit, and the last partial slice by the
					// remainder. With 2500 subscribers at 1000 per thread, after the second slice
					// endIndex is 2000. Since 3000 exceeds 2500, it moves by 2500 % 1000 = 500 to
					// 2500.
					if ((endIndex + (totalSubscribersInSingleThread)) <= totalSubscribers) {
						endIndex = endIndex + (totalSubscribersInSingleThread);
					} else {
						endIndex = endIndex + (totalSubscribers % totalSubscribersInSingleThread);
					}
				}
				
				time2=System.nanoTime();
				timeDiff = (double)(time2-time1)/1000000;
				time1=time2;
				logger.info("send sms to all"+"********"+"Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+ timeDiff+" ********");


			} catch (DatabaseException ex) {
				logger.error("DatabaseException -- pushNewsSmsContent() -- : ", ex);
			} catch (Exception ex) {
				logger.error("Exception -- pushNewsSmsContent() -- : ", ex);
			} finally {
				// Cleared once the threads are started, not when they finish. A later push can
				// overlap them; the status 0 update keeps it from refetching the same rows.
				ispushNewsSmsContentInstanceRunning.set(false);
				try {
					logger.info("***********connection close in finally***********");
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					logger.error("SQLException_in_finally", e);
				}
			}

		} else {
			logger.info("pushNewsSmsContent_ispushNewsSmsContentInstanceRunning_true_already_running");
			return;
		}
		// Reached only after the try completes without returning. The flag is already cleared by
		// finally at this point.
		ispushNewsSmsContentInstanceRunning.set(false);

		time2=System.nanoTime();
		timeDiff = (double)(time2-time1)/1000000;
		time1=time2; 

		logger.info("last end"+"********"+"Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+ timeDiff+" ********");
		
	}


	// function to get subscribers list 

	private List<Map<String, Object>> getSubscribersList(Connection conn) {

		List<Map<String, Object>> subscribers = null;

		try {
			// Writes the static query field. The id ordering is what makes the caller's
			// first-to-last id range cover the batch. GB_TOTAL_SMS_IN_ONE_GO caps the batch size,
			// and both configuration values are placed directly into the SQL text.
			query = "SELECT id, cellno, district, news_sms_id,tehsil,lat,lng "
					+ " FROM send_sms_gb WHERE status = -100 and type = " + ConfigurationLoader.getProperty("ADVISORY_GB_GENERAL_ID")
							
					+ " and date(dt) = curdate() order by id limit " + ConfigurationLoader.getProperty("GB_TOTAL_SMS_IN_ONE_GO");

			subscribers = DBHelper.getInstance().query(query, conn, new Object[] {});

			if (subscribers.size() > 0) {

				logger.info("getSubscribersList() - :  total subscribers : " + subscribers.size());
			} else {
				logger.error("getSubscribersList() - :  subscribers not found, can't create job");
				// Returning null for both no rows and a database error lets the caller handle them
				// with one check.
				return null;
			}

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getSubscribersList() -- : ", ex);
			return null;
		}

		return subscribers;
	}
	
	
	// function to get autoweather sms content, keyed by lat + lng

	private HashMap<String, String> getAutoWeatherSmsContent(Connection conn) {

		HashMap<String, String> locationIdWeatherSms = new HashMap<String, String>();

		query = "SELECT district , UPPER(hex_sms_text) hex_sms_text,tehsil,lat,lng "
				+ "FROM aw_daily_weather where province = 'gb' "
				+ "AND date = CURDATE() AND hrs IS NULL AND aw_type = 200";
		try {
			List<Map<String, Object>> autoWeatherContents = null;
			autoWeatherContents = DBHelper.getInstance().query(query, conn, new Object[] {});
			if (autoWeatherContents.size() > 0) {

				logger.info("getAutoWeatherSmsContent__content_FOUND");

				for (Map<String, Object> autoWeatherContent : autoWeatherContents) {

					String district = (String) autoWeatherContent.get("district");
					String smsText = (String) autoWeatherContent.get("hex_sms_text");
					// lat and lng are joined with no separator. A later row with the same
					// coordinates replaces the earlier text, and a null coordinate throws, which
					// is caught and yields null.
					String identifier = autoWeatherContent.get("lat").toString()+ autoWeatherContent.get("lng").toString();
					locationIdWeatherSms.put(identifier, smsText);
					logger.info("district_id : " + district + " -key - " + identifier + " - hex_sms_text : " + smsText);
				}

				for (Map.Entry<String, String> entry : locationIdWeatherSms.entrySet()) {

					String key = entry.getKey();
					String value = entry.getValue();
					logger.debug("getAutoWeatherSmsContent__key : " + key + "  value : " + value);
				}

				logger.info("\n");

			} else {
				logger.info("getAutoWeatherSmsContent__content_NOT_found" + "\n" + "\n");
				// null rather than an empty map, which makes the caller stop before any rows are
				// marked.
				locationIdWeatherSms = null;
			}

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getAutoWeatherSmsContent() -- : ", ex);
			return null;
		} catch (Exception ex) {
			logger.error("Exception -- getAutoWeatherSmsContent() -- : ", ex);
			return null;
		}
		return locationIdWeatherSms;
	}

}
