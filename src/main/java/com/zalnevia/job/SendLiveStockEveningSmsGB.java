/*
 * Queues the evening advisory SMS for subscribers in province gb and then sends it in batches from
 * worker threads. createEveningAdvisorySendSmsQuery rebuilds a staging table from the subscriber
 * table, copies it into send_sms_gb as rows with status -100, and counts one outgoing SMS per
 * subscriber in sub_daily_usage_stats. pushEveningSmsContent is a separate later call: it reads a
 * batch of those pending rows and today's advisory texts keyed by location, marks the rows as
 * picked up, and splits the batch across SendAutoWeatherAdvisorySmsToSubscibersThreadGB threads. A
 * static flag stops two pushes from overlapping in one JVM.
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

/**
 * Quartz job whose public methods are separate entry points: one queues today's rows, the other
 * sends a batch of them, so queueing must run before pushing on the same day.
 */
public class SendLiveStockEveningSmsGB implements Job {

	private static Logger logger = Logger.getLogger(SendLiveStockEveningSmsGB.class);
	/**
	 * Holds the SQL text last built by getSubscribersList or getAutoWeatherSmsContent; it is
	 * static and so shared by all instances.
	 */
	private static String query = null;
	/**
	 * Static, so shared by every instance the scheduler creates; set by compareAndSet when a push
	 * starts and cleared on each early return and in the finally block.
	 */
	private static final AtomicBoolean ispushNewsSmsContentInstanceRunning = new AtomicBoolean(false);

	/**
	 * Hands a fresh instance and the Quartz context to SchedulerClass; any exception is only
	 * logged, so Quartz never sees this job fail.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		SchedulerClass localSchedulerClass = null;
		Object obj = null;
		try {

			obj = new SendLiveStockEveningSmsGB();
			localSchedulerClass = new SchedulerClass(context, obj);

			logger.info(localSchedulerClass.getClass().getName());

		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}

	/**
	 * Each statement runs on its own, in order, on one slave-db connection; a failure skips the
	 * remaining statements, is logged, and the method still returns normally.
	 */
	public void createEveningAdvisorySendSmsQuery() {

		Connection conn = null;
		try {
			String url = ConfigurationLoader.getProperty("slave.db.url");
			String user = ConfigurationLoader.getProperty("slave.db.user");
			String password = ConfigurationLoader.getProperty("slave.db.password");
			conn = DBConnectionManager.getInstance().getConnection(url, user, password);

			// deleting table if already exist
			String query = "Drop TABLE IF EXISTS service_usage_stats_tmp_archive_gb";
			logger.info(query);
			// Dropping first means each run starts with an empty staging table holding only the
			// current selection.
			DBHelper.getInstance().executeDml(query, conn);

			// creating table
			query = "CREATE TABLE service_usage_stats_tmp_archive_gb " + "(cellno VARCHAR(14) NOT NULL, "
					+ "sub_dt datetime DEFAULT NULL, " + "district varchar(20) DEFAULT NULL,"
					+ "tehsil VARCHAR(30) NULL," + " lat DECIMAL(9, 6),lng DECIMAL(9, 6),"
					+ "`srvc_id` VARCHAR(20) DEFAULT NULL, PRIMARY KEY (cellno))" + " ENGINE=InnoDB";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);

			// inserting data as per criteria
			query = "insert into service_usage_stats_tmp_archive_gb "
					+ "(cellno, sub_dt, srvc_id, district,tehsil,lat,lng) "
					+ "select cellno ,last_sub_dt, srvc_id, s.district,s.tehsil,s.lat,s.lng from subscriber s "
					+ " where s.province = 'gb'" + "  AND IFNULL(s.district, 'unknown') != 'unknown'"
					+ " AND IFNULL(s.tehsil, 'unknown') != 'unknown' AND IFNULL(s.lat, '0.0') != '0.0' AND IFNULL(s.lng, '0.0') != '0.0'"
					+ " AND s.status > 0 "
					+ "AND bc_mode IN ('SMS', 'BOTH') AND alert_type IN (100, 500)";

			logger.info(query);
			// Picks gb subscribers with a known district and tehsil, non-zero coordinates,
			// positive status, SMS delivery and alert_type 100 or 500.
			DBHelper.getInstance().executeDml(query, conn);

			// inserting into send_sms_gb
			query = "insert into send_sms_gb (cellno, type, dt, sub_dt, status, district,tehsil,lat,lng, news_sms_id) "
					+ "select concat('92', substring(cellno,2)) as cellno, "
					+ ConfigurationLoader.getProperty("ADVISORY_GB_EVENING_ID") +	" , NOW(), sub_dt,"
					+ "-100, district, tehsil,lat,lng,"
					+ "NULL from service_usage_stats_tmp_archive_gb";

			logger.info(query);
			// SQL substring is 1-based, so the first character of cellno is dropped and replaced
			// by 92: an 11-digit number starting with 0 becomes a 12-digit number starting with
			// 92. Status -100 and today's dt are what getSubscribersList later selects on.
			DBHelper.getInstance().executeDml(query, conn);

			// query for daily usage stats
			query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province)"
					+ " select cellno, curdate(), sub_dt, 0, 0, 0, 1, 0, 'gb' from service_usage_stats_tmp_archive_gb "
					+ "ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";
			logger.info(query);
			// Rows without an existing key start with mt_sms = 1; where the insert hits an
			// existing unique key, mt_sms is raised by one instead, treating NULL as 0.
			DBHelper.getInstance().executeDml(query, conn);

		} catch (DatabaseException ex) {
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

	/**
	 * Sends at most one batch per call: it checks the Kannel queue, loads pending rows and today's
	 * texts, marks the rows as picked up, then starts one thread per chunk and returns without
	 * waiting for them.
	 */
	public void pushEveningSmsContent() {
		// to calculate time
		long time1 = System.nanoTime();
		long time2 = 0;
		double timeDiff = 0;

		logger.info("sendSMStosubscibers_level_1");
		// Only the caller that flips the flag from false to true goes on; any concurrent caller
		// falls through to the log in the else branch.
		if (ispushNewsSmsContentInstanceRunning.compareAndSet(false, true)) {
			logger.info("sendSMStosubscibers_level_2");


			Connection conn = null;

			try {

				// creating kannel checker object

				logger.info("**declaring KannelStatusChecker**");

				Double storeSize = 0.0;
				// A missing TEST_ENV counts as 100, so the Kannel check runs; a value of 0 or
				// below skips it and uses 100.0. A non-numeric value throws here, and the catch
				// below logs it.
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

				/*
				 * storeSize is -100 when it could not be fetched
				 */
				Double maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));
				logger.info("store size : " + storeSize + " / maxStoreSize : " + maxStoreSize);

				// -100.0 is the marker for a store size that could not be read; otherwise the run
				// stops once the queue reaches the limit, so a size of 5000 with a limit of 5000
				// sends nothing.
				if (storeSize.equals(-100.0)) {
					logger.warn("store size cannot be fetched error");
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				} else if (storeSize >= maxStoreSize) {
					logger.warn("store size is greater than maxStoreSize : " + storeSize + " / " + maxStoreSize);
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				}

				logger.info("sendSMStosubscibers_level_3");
				List<Map<String, Object>> subscribers = null;
				String dBurl = ConfigurationLoader.getProperty("slave.db.url");
				String dBuser = ConfigurationLoader.getProperty("slave.db.user");
				String dBpassword = ConfigurationLoader.getProperty("slave.db.password");
				conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);

				time2 = System.nanoTime();
				// Nanoseconds divided by one million give milliseconds, so 2,500,000 ns logs as
				// 2.5. Resetting time1 makes each log show only the step just finished.
				timeDiff = ((double) (time2 - time1)) / 1000000d;
				time1 = time2;

				logger.info("get news text from sms_push_evening_advisory********" + "Alpha_thread_id :"
						+ Thread.currentThread().getId() + "    time:" + timeDiff + " ********");

				// get subscribers from send_sms_gb to whom SMS is to be sent
				subscribers = getSubscribersList(conn);

				time2 = System.nanoTime();
				timeDiff = ((double) (time2 - time1)) / 1000000d;
				time1 = time2;

				logger.info("getSubscribersList********" + "Alpha_thread_id :" + Thread.currentThread().getId()
						+ "    time:" + timeDiff + " ********");

				// getSubscribersList returns null both for no pending rows and for a database
				// error.
				if (subscribers == null) {
					logger.info("pushNewsSmsContent()  -- subscriber not found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;
				}

				// getting auto weather contents

				HashMap<String, String> autoWeatherContents = getAutoWeatherSmsContent(conn);

				time2 = System.nanoTime();
				timeDiff = ((double) (time2 - time1)) / 1000000d;
				time1 = time2;

				logger.info("getAutoWeatherSmsContent********" + "Alpha_thread_id :" + Thread.currentThread().getId()
						+ "    time:" + timeDiff + " ********");

				if (subscribers == null || subscribers.isEmpty() || subscribers.size() <= 0) {
					logger.warn("sendSMStosubscibers__subscribers_NOT_found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;
				}

				// Returning here happens before the status update, so the fetched rows stay at
				// -100 and a later run can pick them up.
				if (autoWeatherContents == null || autoWeatherContents.isEmpty() || autoWeatherContents.size() <= 0) {
					logger.warn("sendSMStosubscibers__autoWeatherContents_NOT_found");
					ispushNewsSmsContentInstanceRunning.set(false);
					conn.close();
					return;

				}

				String smsUrl = ConfigurationLoader.getProperty("SMS_URL_WITHOUT_UTF_8");
				String from = ConfigurationLoader.getProperty("SHORTCODE");
				String smsc = ConfigurationLoader.getProperty("SEND_SMSC");

				// Must parse to a positive number; the division below throws on zero.
				Integer totalSubscribersInSingleThread = Integer
						.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));

				Integer startIndex = 0, endIndex = 0;
				// With 2500 subscribers and 1000 per thread, there are 3 threads with ranges
				// 0-1000, 1000-2000 and 2000-2500. An exact multiple, such as 2000, gets 2. A
				// per-thread value of 0 throws here.
				Integer totalThreads = subscribers.size() / totalSubscribersInSingleThread;
				Integer totalSubscribers = subscribers.size();

				if (totalSubscribers <= totalSubscribersInSingleThread) {
					totalThreads = 1;
					endIndex = totalSubscribers;
				} else {
					// Rounds up, so 2001 subscribers at 1000 per thread give (2001 + 999) / 1000 =
					// 3 threads.
					totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1) / totalSubscribersInSingleThread;
					endIndex = totalSubscribersInSingleThread;
				}

				// mark the fetched rows as picked up
				String query = "update send_sms_gb set status = 0 WHERE (id >="
						+ subscribers.get(0).get("id").toString() + ") AND (id <="
						+ subscribers.get(subscribers.size() - 1).get("id").toString() + ")"
						+ " AND status = -100 AND type = ? AND date(dt) = curdate()";
				// The list is ordered by id, so this marks the fetched rows from the first to the
				// last fetched id, and no row of another type, day or status between them. It runs
				// before any thread starts, so the next run won't select these rows again.
				DBHelper.getInstance().executeDml(query, conn, ConfigurationLoader.getProperty("ADVISORY_GB_EVENING_ID"));

				/*
				 * subscribers are split into chunks, each chunk is sent by a
				 * separate thread
				 */
				for (int i = 1; i <= totalThreads; i++) {
					// Each thread gets the half-open range [startIndex, endIndex) as a subList
					// view of the same list, plus the shared map of texts and its own index
					// bounds.
					Thread t2 = new Thread(new SendAutoWeatherAdvisorySmsToSubscibersThreadGB(dBurl, dBuser,
							dBpassword, smsUrl, from, smsc, subscribers.subList(startIndex, endIndex),
							autoWeatherContents, startIndex, endIndex));
					// The threads are not joined, so the timing below and the flag reset in
					// finally can happen while they are still sending.
					t2.start();

					startIndex = endIndex;
					// Tracing 2500 subscribers at 1000 each: after the first thread the range
					// becomes 1000 to 2000; after the second, 3000 exceeds 2500, so endIndex grows
					// by 2500 % 1000 = 500 to 2500.
					if (endIndex + totalSubscribersInSingleThread <= totalSubscribers) {
						endIndex = endIndex + totalSubscribersInSingleThread;
					} else {
						endIndex = endIndex + totalSubscribers % totalSubscribersInSingleThread;
					}
				}

				time2 = System.nanoTime();
				timeDiff = ((double) (time2 - time1)) / 1000000d;
				time1 = time2;

				logger.info("send sms to all********" + "Alpha_thread_id :" + Thread.currentThread().getId()
						+ "    time:" + timeDiff + " ********");

			} catch (DatabaseException ex) {
				logger.error("DatabaseException -- pushNewsSmsContent() -- : ", ex);
			} catch (Exception ex) {
				logger.error("Exception -- pushNewsSmsContent() -- : ", ex);
			} finally {
				// Runs on every exit from the try, including exceptions, so a failed push never
				// leaves the flag stuck at true.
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

			time2 = System.nanoTime();
			timeDiff = ((double) (time2 - time1)) / 1000000d;
			time1 = time2;

			logger.info("last end********" + "Alpha_thread_id :" + Thread.currentThread().getId() + "    time:"
					+ timeDiff + " ********");
		} else {
			// Reached when another call still holds the flag; this call does nothing.
			logger.info("pushNewsSmsContent_ispushNewsSmsContentInstanceRunning_true_already_running");
		}
	}

	/**
	 * Returns up to TOTAL_SMS_IN_ONE_GO of today's pending evening rows in id order, or null when
	 * there are none or the query fails.
	 */
	private List<Map<String, Object>> getSubscribersList(Connection conn) {
		List<Map<String, Object>> subscribers = null;
		try {

			query = "SELECT id, cellno, district , tehsil,lat,lng,news_sms_id FROM send_sms_gb "
					+ "WHERE status = -100 and type = " + ConfigurationLoader.getProperty("ADVISORY_GB_EVENING_ID")
					+ " and date(dt) = curdate() order by id limit " + ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");

			subscribers = DBHelper.getInstance().query(query, conn);

			if (subscribers.size() > 0) {
				logger.info("getSubscribersList() - :  total subscribers : " + subscribers.size());
				return subscribers;
			} else {
				logger.error("getSubscribersList() - :  subscribers not found, can't execute job");
				return null;
			}

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getSubscribersList() -- : ", ex);
			return null;
		}
	}

	/**
	 * Maps a location key to today's uppercased hex text for gb with hrs NULL and aw_type 200; the
	 * result is either non-empty or null.
	 */
	private HashMap<String, String> getAutoWeatherSmsContent(Connection conn) {
		HashMap<String, String> locationIdWeatherSms = new HashMap<>();
		String district = null;
		String smsText = null;
		query = "SELECT district , UPPER(hex_sms_text) hex_sms_text,tehsil,lat,lng FROM aw_daily_weather where province = 'gb' AND date = CURDATE() AND hrs IS NULL AND aw_type = 200";

		try {
			List<Map<String, Object>> autoWeatherContents = null;

			autoWeatherContents = DBHelper.getInstance().query(query, conn);

			if (autoWeatherContents.size() > 0) {
				logger.info("getAutoWeatherSmsContent__content_FOUND");

				for (Map<String, Object> autoWeatherContent : autoWeatherContents) {
					district = (String) autoWeatherContent.get("district");
					smsText = (String) autoWeatherContent.get("hex_sms_text");
					// location key is lat followed by lng
					String identifier = autoWeatherContent.get("lat").toString()
							+ autoWeatherContent.get("lng").toString();
					locationIdWeatherSms.put(identifier, smsText);
					logger.info(
							"district_id : " + district + " -key - " + identifier + " - hex_sms_text : " + smsText);
				}

				// Only writes the map to the log at debug level; it changes nothing.
				for (Map.Entry<String, String> entry : locationIdWeatherSms.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					logger.debug("getAutoWeatherSmsContent__key : " + key + "  value : " + value);
				}
				logger.info("\n");
				return locationIdWeatherSms;
			} else {
				logger.info("getAutoWeatherSmsContent__content_NOT_found\n\n");
				locationIdWeatherSms = null;
				return locationIdWeatherSms;
			}

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getAutoWeatherSmsContent() -- : ", ex);
		} catch (Exception ex) {
			logger.error("Exception -- getAutoWeatherSmsContent() -- : ", ex);
		}
		// Reached only after an exception has been logged, so a failed query also gives null.
		return null;
	}

}
