/*
 * Quartz job that prepares and sends a general weather advisory by SMS to subscribers in the kpk
 * province. One pass copies eligible subscribers into send_sms_kpk as rows with status -100 and
 * counts one outgoing SMS per subscriber for the day. The other pass is guarded by a static flag.
 * It checks the Kannel store size unless TEST_ENV is zero or less, reads a batch of today's -100
 * rows and today's advisory texts keyed by location, marks the batch status 0 and hands slices of
 * it to sender threads. The preparing pass must run earlier the same day, since the push only
 * selects rows whose dt is today. Each pass opens its own connection from the slave.db settings
 * and closes it in finally.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.KannelStatusChecker;
import com.zalnevia.execute.SendAutoWeatherAdvisorySmsToSubscibersThreadKpk;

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

public class SendGeneralAdvisorySmsKpk implements Job {

	private static Logger logger = Logger.getLogger(SendGeneralAdvisorySmsKpk.class);
	/**
	 * This is shared by all instances and rewritten by each helper of the push before it runs;
	 * the queue job, which can run beside the push, keeps its own.
	 */
	private static String query = null;
	private static final AtomicBoolean ispushNewsSmsContentInstanceRunning = new AtomicBoolean(false);
	
	/**
	 * Quartz calls this on each trigger. It passes a fresh instance and the context to
	 * SchedulerClass, and any exception is only logged, so Quartz never sees the job fail.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Object obj=null;
		try {
			obj=new SendGeneralAdvisorySmsKpk();
			SchedulerClass localSchedulerClass = new SchedulerClass(context,obj);
			logger.info(localSchedulerClass.getClass().getName());
	    } catch (Exception ex) {
	    	logger.error("execute() : ", ex);
	    }
	}

	/**
	 * Rebuilds the staging table on every call, so it holds only the currently eligible kpk
	 * subscribers: status above 0, SMS or BOTH broadcast mode, alert type 100 or 500, known
	 * district and tehsil, and nonzero coordinates. The statements run in order on one connection;
	 * an exception stops the remaining ones and is only logged.
	 */
	public void createGeneralAdvisorySendSmsQuery() {
		Connection conn = null;
		try {
			String url = ConfigurationLoader.getProperty("slave.db.url");
			String user = ConfigurationLoader.getProperty("slave.db.user");
			String password = ConfigurationLoader.getProperty("slave.db.password");
			conn = DBConnectionManager.getInstance().getConnection(url, user,password);

			String query = "select id from sms_push_general_advisory where is_sent <= 0 order by dt_created limit 1";
			logger.info(query);

			// Dropping first lets the CREATE below succeed on every run and discards rows left by
			// the previous run.
			query = "Drop TABLE IF EXISTS service_usage_stats_tmp_archive_kpk";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);
			
			// cellno is the primary key, so a number selected twice from subscriber makes the
			// following insert fail with a duplicate key error, and every later step is skipped.
			query = "CREATE TABLE service_usage_stats_tmp_archive_kpk (cellno VARCHAR(14) NOT NULL, sub_dt datetime DEFAULT NULL," 
					+ " district varchar(20) DEFAULT NULL,tehsil VARCHAR(30) NULL, lat DECIMAL(9, 6),lng DECIMAL(9, 6),`srvc_id` VARCHAR(20) DEFAULT NULL,"
					+ " PRIMARY KEY (cellno)) ENGINE=InnoDB";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);
			
			query = "insert into service_usage_stats_tmp_archive_kpk (cellno, sub_dt, srvc_id, district,tehsil,lat,lng)"
					+ " select cellno ,last_sub_dt, srvc_id, s.district,s.tehsil,s.lat,s.lng from subscriber s  where s.province = 'kpk' "
					+ " AND IFNULL(s.district, 'unknown') != 'unknown' AND IFNULL(s.tehsil, 'unknown') != 'unknown'"
					+ " AND IFNULL(s.lat, '0.0') != '0.0' AND IFNULL(s.lng, '0.0') != '0.0' AND s.status > 0 AND bc_mode IN ('SMS', 'BOTH') AND alert_type IN (100, 500)";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);
			
			// Numbers are put in international form by dropping the first character and prefixing
			// 92, so 03001234567 becomes 923001234567. ADVISORY_KPK_GENERAL_ID is spliced into the
			// SQL unquoted. Rows get the current time and status -100, which is exactly what
			// getSubscribersList selects later the same day.
			query = "insert into send_sms_kpk (cellno, type, dt, sub_dt, status, district,tehsil,lat,lng, news_sms_id)"
					+ " select concat('92', substring(cellno,2)) as cellno, "+ConfigurationLoader.getProperty("ADVISORY_KPK_GENERAL_ID")+" , NOW(), sub_dt,-100, district, tehsil,lat,lng,NULL"
					+ " from service_usage_stats_tmp_archive_kpk";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);
			
			// Counts one outgoing SMS per subscriber for today under the original, unprefixed
			// number. A new row starts mt_sms at 1; when the insert hits an existing key, 1 is
			// added, with a null count treated as 0.
			query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province)"
					+ " select cellno, curdate(), sub_dt, 0, 0, 0, 1, 0, 'kpk' from service_usage_stats_tmp_archive_kpk ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";
			logger.info(query);
			DBHelper.getInstance().executeDml(query, conn);
		   
		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- sendTestSms() -- : ", ex);
		} catch (Exception ex) {
			logger.error("Exception -- sendTestSms() -- : ", ex);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error("inside finally close conn error");
			}
		}
	}

	/**
	 * compareAndSet lets only one push run at a time per JVM, and every exit path clears the flag.
	 * The flag clears once the threads are started, not when they finish, so a later run can begin
	 * while earlier senders are still working.
	 */
	public void pushGeneralAdvisorySmsContent() {
		// Each checkpoint logs the milliseconds since the previous one (nanoseconds divided by
		// 1e6) and then moves time1 forward.
		long time1 = System.nanoTime(); // Start time
		long time2 = 0;
		double timeDiff = 0.0;

		logger.info("sendSMStosubscibers_level_1");
		if (ispushNewsSmsContentInstanceRunning.compareAndSet(false, true)) {

			logger.info("sendSMStosubscibers_level_2");

			Connection conn = null;
			try {
				logger.info("**declaring KannelStatusChecker**");
				
				Double storeSize, maxStoreSize;
				// A missing TEST_ENV counts as 100, so the Kannel check runs by default. Zero or
				// less skips it and uses a fixed 100.0, which must then be below
				// KANNEL_MAX_STORE_SIZE for any SMS to go out.
				int testingEnv = ConfigurationLoader.getProperty("TEST_ENV") == null ? 100: Integer.parseInt(ConfigurationLoader.getProperty("TEST_ENV"));
				if(testingEnv > 0) {
					KannelStatusChecker kannelStatusChecker = new KannelStatusChecker();
					logger.info("**getting storeSize**");
					storeSize = kannelStatusChecker.getStoreSize();
					logger.info("**storeSize : "+storeSize);
				}
				else
				    storeSize = 100.0;
					
					maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));

					logger.info("store size : " + storeSize + " / maxStoreSize : " + maxStoreSize);

					// -100.0 is the value this code treats as a failed size read, and
					// Double.equals matches it exactly. A store at or above the maximum also ends
					// the run before anything is read or marked.
					if (storeSize.equals(-100.0)) {
						logger.warn("store size cannot be fetched error");
						ispushNewsSmsContentInstanceRunning.set(false);
						return;
					} else if (storeSize >= maxStoreSize) {
						logger.warn("store size is greater than maxStoreSize : " + storeSize + " / "	+ maxStoreSize);
						ispushNewsSmsContentInstanceRunning.set(false);
						return;
					} else {
						logger.info("sendSMStosubscibers_level_3");
						
						String dBurl = ConfigurationLoader.getProperty("slave.db.url");
						String dBuser = ConfigurationLoader.getProperty("slave.db.user");
						String dBpassword = ConfigurationLoader.getProperty("slave.db.password");
						conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);

						time2 = System.nanoTime();
						timeDiff = ((time2 - time1) / 1e6);
						time1 = time2;
						logger.info("get news text from sms_push_general_advisory********Alpha_thread_id :"+ Thread.currentThread().getId() + "    time:" + timeDiff+ " ********");
						List<Map<String, Object>> subscribers = null;
						subscribers = getSubscribersList(conn);
						
						time2 = System.nanoTime();
						timeDiff = ((time2 - time1) / 1e6);
						time1 = time2;
						logger.info("getSubscribersList********Alpha_thread_id :"+Thread.currentThread().getId() + "    time:" + timeDiff + " ********");
						
						// getSubscribersList returns null both for no rows and for a query error,
						// so either case ends the run here with nothing marked or sent.
						if (subscribers == null) { 
							logger.info("pushNewsSmsContent()  -- subscriber not found");
							ispushNewsSmsContentInstanceRunning.set(false); 
							conn.close(); 
							return; 
						}
						
						
						// Without today's advisory texts the run stops before any status change.
						// The batch then stays at -100 and can be picked up by a later run the
						// same day.
						HashMap<String, String> autoWeatherContents = getAutoWeatherSmsContent(conn);
						
						time2 = System.nanoTime();
						timeDiff = ((time2 - time1) / 1e6);
						time1 = time2;
						logger.info("getAutoWeatherSmsContent********Alpha_thread_id :"+Thread.currentThread().getId() + "    time:" + timeDiff + " ********");
						
						if (subscribers == null || subscribers.isEmpty()|| subscribers.size() <= 0) {
							logger.warn("sendSMStosubscibers__subscribers_NOT_found");
							ispushNewsSmsContentInstanceRunning.set(false);
							conn.close();
							return;
						} else if (autoWeatherContents == null || autoWeatherContents.isEmpty() || autoWeatherContents.size() <= 0) {
							logger.warn("sendSMStosubscibers__autoWeatherContents_NOT_found");
							ispushNewsSmsContentInstanceRunning.set(false);
							conn.close();
							return;
						}
						
							String smsUrl = ConfigurationLoader.getProperty("SMS_URL_WITHOUT_UTF_8");
							String from = ConfigurationLoader.getProperty("SHORTCODE");
							String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
							
							// A missing or non-numeric value makes parseInt throw here, before any
							// row is marked.
							Integer totalSubscribersInSingleThread = Integer.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));
							Integer startIndex = 0;
							Integer endIndex = 0;
							
							Integer totalThreads = subscribers.size()/totalSubscribersInSingleThread; 
							Integer totalSubscribers = subscribers.size();
							
							// A batch that fits in one thread runs as the single slice [0, total).
							if(totalSubscribers <= totalSubscribersInSingleThread)
							{
								totalThreads = 1;
								endIndex = totalSubscribers;
							}
							else {
								// Worked split with 2500 subscribers and 1000 per thread: 3
								// threads get index ranges [0,1000), [1000,2000) and [2000,2500); an
								// exact multiple such as 2000 gets 2.
								// MAX_SUBSCRIBERS_IN_ONE_THREAD must be positive, or the first
								// division above throws and the run ends in the generic catch.
								totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1) / totalSubscribersInSingleThread;
								endIndex = totalSubscribersInSingleThread;
							}
							
							// Rows are moved from -100 to 0 before any thread starts, so an
							// overlapping or later run cannot pick the same batch again. The id
							// range is exact only because getSubscribersList orders by id, and its
							// conditions leave the range's rows of another type, day or status alone.
							String query = "update send_sms_kpk set status = 0 WHERE (id >=" + subscribers.get(0).get("id").toString() + ") AND (id <="+subscribers.get(subscribers.size()-1).get("id").toString()+")"
									+ " AND status = -100 AND type = ? AND date(dt) = curdate()";

							// If this update throws, no thread is started and the rows keep status
							// -100.
							DBHelper.getInstance().executeDml(query, conn, ConfigurationLoader.getProperty("ADVISORY_KPK_GENERAL_ID"));
							
							// Each thread gets a subList view of the shared list with its own
							// start and end index, the same content map, and the connection
							// settings rather than conn. After each start the window slides a full
							// step when another whole slice fits, otherwise by the remainder. With
							// 2500 rows and 1000 per thread the end goes 1000, 2000, 2500; the
							// value computed after the last thread is never used.
							for(int i=1; i <= totalThreads; i++)
							{
								new Thread(new SendAutoWeatherAdvisorySmsToSubscibersThreadKpk(dBurl,dBuser,dBpassword,smsUrl,from,smsc,subscribers.subList(startIndex, endIndex),autoWeatherContents,startIndex, endIndex )).start();
								
								startIndex = endIndex;
								
								if(endIndex + totalSubscribersInSingleThread <= totalSubscribers)
									endIndex = endIndex + totalSubscribersInSingleThread;
								else
									endIndex = endIndex + totalSubscribers%totalSubscribersInSingleThread;
							}
							time2 = System.nanoTime();
							timeDiff = ((time2 - time1) / 1e6);
							time1 = time2;
							logger.info("send sms to all********Alpha_thread_id :"+Thread.currentThread().getId() + "    time:" + timeDiff + " ********");
					}
			} catch (DatabaseException ex) {
				logger.error("DatabaseException -- pushNewsSmsContent() -- : ", ex);
			} catch (Exception ex) {
				logger.error("Exception -- pushNewsSmsContent() -- : ", ex);
			} finally {
				// Clearing here covers the normal finish and the exception paths; the early
				// returns above have already cleared the flag.
				ispushNewsSmsContentInstanceRunning.set(false);
				try {
					logger.info("***********connection close in finally***********");
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					logger.error("SQLException_in_finally", e);
				}
			}

			time2 = System.nanoTime();
			timeDiff = ((time2 - time1) / 1e6);
			time1 = time2;
			logger.info("last end********Alpha_thread_id :"+Thread.currentThread().getId() + "    time:" + timeDiff + " ********");
		} else {
			logger.info("pushNewsSmsContent_ispushNewsSmsContentInstanceRunning_true_already_running");
		}
	}

	/**
	 * Reads the next batch of today's unsent general-advisory rows in id order, capped by
	 * TOTAL_SMS_IN_ONE_GO; both configuration values are spliced into the SQL. An empty result and
	 * a DatabaseException both return null, so a returned list always has at least one row.
	 */
	private List<Map<String, Object>> getSubscribersList(Connection conn) {
		List<Map<String, Object>> subscribers = null;
		try {
			query = "SELECT id, cellno, district,tehsil,lat,lng, news_sms_id FROM send_sms_kpk WHERE status = -100 and type = "+ConfigurationLoader.getProperty("ADVISORY_KPK_GENERAL_ID")+" and date(dt) = curdate() order by id limit "+ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");
			subscribers = DBHelper.getInstance().query(query, conn);
			if (subscribers.size() > 0) {
				logger.info("getSubscribersList() - :  total subscribers : " + subscribers.size());
				return subscribers;
			} else {
				logger.error("getSubscribersList() - :  subscribers not found, can't create job");
				return null;
			}
		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getSubscribersList() -- : ", ex);
			return null;
		}
	}

	/**
	 * Maps a location key to the uppercased hex SMS text for today's kpk advisories with aw_type
	 * 400 and no hour. No rows, a database error, or any other exception, such as a null lat or
	 * lng, returns null.
	 */
	private HashMap<String, String> getAutoWeatherSmsContent(Connection conn) {
		HashMap<String, String> locationIdWeatherSms = new HashMap<String, String>();
		query = "SELECT district, UPPER(hex_sms_text) hex_sms_text,tehsil,lat,lng FROM aw_daily_weather where province = 'kpk' AND date = CURDATE() AND hrs IS NULL AND aw_type = 400";
		try {
			List<Map<String, Object>> autoWeatherContents = null;
			String district,smsText,identifier = null;
			autoWeatherContents = DBHelper.getInstance().query(query, conn);
			if (autoWeatherContents.size() > 0) {
				logger.info("getAutoWeatherSmsContent__content_FOUND");
				
				for (Map<String, Object> autoWeatherContent : autoWeatherContents) {
					district = (String) autoWeatherContent.get("district");
					smsText = (String) autoWeatherContent.get("hex_sms_text");
					// The key is the lat string followed directly by the lng string, so lat 34.5
					// and lng 71.25 give 34.571.25. A later row with the same coordinates replaces
					// the earlier text, and district is only logged.
					identifier = autoWeatherContent.get("lat").toString() + autoWeatherContent.get("lng").toString();
					locationIdWeatherSms.put(identifier, smsText);
					logger.info("district_id : "+district +" -key - "+identifier+ " - hex_sms_text : " + smsText);
				}
				
				// Only writes each stored key and text at debug level; the map is not changed.
				for(Map.Entry<String,String> entry : locationIdWeatherSms.entrySet()) {
					String key = entry.getKey();  
					String value = entry.getValue();
					logger.debug("getAutoWeatherSmsContent__key : "+key+"  value : "+value);  
				}
				logger.info("\n");
			} else {
				logger.info("getAutoWeatherSmsContent__content_NOT_found"+"\n"+"\n");
				locationIdWeatherSms = null; 
			}
			return locationIdWeatherSms;

		} catch (DatabaseException ex) {
			logger.error("DatabaseException -- getAutoWeatherSmsContent() -- : ", ex);
			return null;
		} catch (Exception ex) {
			logger.error("Exception -- getAutoWeatherSmsContent() -- : ", ex);
			return null;
		}
	}
}
