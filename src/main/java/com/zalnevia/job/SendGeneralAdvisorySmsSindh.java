/*
 * Queues and sends a daily general weather advisory SMS to subscribers in the Sindh province.
 * createGeneralAdvisorySendSmsQuery rebuilds a scratch table of eligible subscribers, adds one
 * pending row (status -100) per subscriber to send_sms_sindh, and increments each subscriber's
 * daily mt_sms count. pushGeneralAdvisorySmsContent checks the Kannel store size, then reads a
 * batch of today's pending rows and today's advisory texts keyed by location. It marks the batch
 * as picked up (status 0) and splits it across SendAutoWeatherAdvisorySmsToSubscibersThreadSindh
 * threads. A static AtomicBoolean stops a second push call from running while one is still in
 * progress.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.KannelStatusChecker;
import com.zalnevia.execute.SendAutoWeatherAdvisorySmsToSubscibersThreadSindh;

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

public class SendGeneralAdvisorySmsSindh implements Job{

    private static Logger logger = Logger.getLogger(SendGeneralAdvisorySmsSindh.class);
    /**
     * Static and shared by getSubscribersList and getAutoWeatherSmsContent, which overwrite it on
     * each call; createGeneralAdvisorySendSmsQuery declares its own local query instead.
     */
    private static String query = null;
        /**
         * Set by compareAndSet when a push run starts and cleared on each early return and again
         * in finally, so a later call can start.
         */
        private static final AtomicBoolean ispushNewsSmsContentInstanceRunning = new AtomicBoolean(false);
   
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        SendGeneralAdvisorySmsSindh newNotify = null;
        SchedulerClass sc ;
        try {
                newNotify = new SendGeneralAdvisorySmsSindh();
                sc = new SchedulerClass(context, newNotify);
                logger.info(sc.getClass().getName());
                
        } catch(Exception ex) {
            logger.error("execute() : ", ex);
        }
    }
    
    
    public void createGeneralAdvisorySendSmsQuery() {
        Connection conn = null;
        try { 
            String url = ConfigurationLoader.getProperty("slave.db.url");
            String user = ConfigurationLoader.getProperty("slave.db.user");
            String password = ConfigurationLoader.getProperty("slave.db.password");
            conn = DBConnectionManager.getInstance().getConnection(url, user, password);
            String advisoriesExistQuery= "";
            advisoriesExistQuery=   "select id from sms_push_general_advisory where is_sent <= 0 order by dt_created limit 1";
            logger.info(advisoriesExistQuery);
            // The table is dropped and recreated so each run starts from an empty subscriber list;
            // cellno is the primary key, so a repeated cellno makes the following insert fail, and
            // the catch then skips the remaining steps.
            String query = "Drop TABLE IF EXISTS service_usage_stats_tmp_archive_sindh";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn);
            query = "CREATE TABLE service_usage_stats_tmp_archive_sindh (cellno VARCHAR(14) NOT NULL, sub_dt datetime DEFAULT NULL, district varchar(20) DEFAULT NULL,tehsil VARCHAR(30) NULL, lat DECIMAL(9, 6),lng DECIMAL(9, 6),`srvc_id` VARCHAR(20) DEFAULT NULL, PRIMARY KEY (cellno)) ENGINE=InnoDB";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn);
            // Keeps only active Sindh subscribers with a known district and tehsil, non-null
            // coordinates other than '0.0', an SMS or BOTH broadcast mode, and alert_type 100 or
            // 500.
            query = "insert into service_usage_stats_tmp_archive_sindh (cellno, sub_dt, srvc_id, district,tehsil,lat,lng) " +
                            "select cellno ,last_sub_dt, srvc_id, s.district,s.tehsil,s.lat,s.lng  from subscriber s  " +
                            "where s.province = 'sindh'  AND IFNULL(s.district, 'unknown') != 'unknown' AND IFNULL(s.tehsil, 'unknown') != 'unknown' AND IFNULL(s.lat, '0.0') != '0.0' AND IFNULL(s.lng, '0.0') != '0.0' AND s.status > 0 AND bc_mode IN ('SMS', 'BOTH') AND alert_type IN (100, 500)";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn);
            // The first character of cellno is dropped and 92 is prefixed, e.g. 03001234567
            // becomes 923001234567; status -100 is the pending marker that getSubscribersList and
            // the later update search for.
            query = "insert into send_sms_sindh (cellno, type, dt, sub_dt, status, district,tehsil,lat,lng, news_sms_id) " +
						"select concat('92', substring(cellno,2)) as cellno, " + ConfigurationLoader.getProperty("ADVISORY_SINDH_GENERAL_ID")+ " , NOW(), sub_dt,-100, district, tehsil,lat,lng,NULL from service_usage_stats_tmp_archive_sindh";
            
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn);
            // Each subscriber is counted as receiving one MT SMS today; when the insert hits an
            // existing key, mt_sms is increased by one instead of a new row being added.
            query = "insert into sub_daily_usage_stats " + 
						"(cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) select cellno, curdate(), sub_dt, 0, 0, 0, 1, 0, 'sindh' from service_usage_stats_tmp_archive_sindh ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn);
        } catch(DatabaseException ex) {
            logger.error("DatabaseException -- sendTestSms() -- : ", ex);
        } catch(Exception ex) {
            logger.error("Exception -- sendTestSms() -- : ", ex);
        } finally {
            try { if (conn != null) conn.close(); } catch(SQLException ex) { logger.error("inside finally close conn error"); }
        }
    }
    
    
    public void pushGeneralAdvisorySmsContent() {
        long time1 = System.nanoTime();
        long time2 = 0;
		double time_difference;
        logger.info("sendSMStosubscibers_level_1");
		// compareAndSet lets only the caller that flips false to true proceed; an overlapping call
		// falls through to the else branch and does nothing.
		if (ispushNewsSmsContentInstanceRunning.compareAndSet(false, true)) {
            logger.info("sendSMStosubscibers_level_2");
		    Connection conn = null;
		    String dBurl=null;
		    String dBuser=null;
		    String dBpassword=null;
		    
		    
		    
		    try {
		        logger.info("**declaring KannelStatusChecker**");
                // A missing TEST_ENV defaults to 100, so the Kannel check runs; a value of 0 or
                // less skips it and uses a fixed 100.0 as the store size.
                int TEST_ENV = ConfigurationLoader.getProperty("TEST_ENV") == null ? 100 : Integer.parseInt(ConfigurationLoader.getProperty("TEST_ENV"));
                Double storeSize;
                if(TEST_ENV > 0){
                    KannelStatusChecker kannelStatusChecker = new KannelStatusChecker();
                    logger.info("**getting storeSize**");
                    storeSize = kannelStatusChecker.getStoreSize();
                    logger.info("**storeSize : " + storeSize);
                }
                else{
                    storeSize = 100.0;
                }
                // A missing or non-numeric KANNEL_MAX_STORE_SIZE throws here; the generic catch
                // logs it and finally clears the running flag.
                Double maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));
                logger.info("store size : " + storeSize + " / maxStoreSize : " + maxStoreSize);
                // -100 signals that the store size could not be read
                if (storeSize.equals(-100.0)) {
                     logger.warn("store size cannot be fetched error");
                     ispushNewsSmsContentInstanceRunning.set(false);
                     return;
                }
                // Sending is skipped when the store is at or above the limit, e.g. a store size of
                // 5000 with a maximum of 5000 stops the run.
                if (storeSize >= maxStoreSize) {
                     logger.warn("store size is greater than maxStoreSize : " + storeSize + " / " + maxStoreSize);
                     ispushNewsSmsContentInstanceRunning.set(false);
                     return;
                }
                logger.info("sendSMStosubscibers_level_3");
                
			  
					dBurl = ConfigurationLoader.getProperty("slave.db.url");
                    dBuser = ConfigurationLoader.getProperty("slave.db.user");
                    dBpassword = ConfigurationLoader.getProperty("slave.db.password");

                    conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);
					
					// time1 is moved to time2 at each checkpoint, so every log shows the
					// milliseconds (nanoseconds divided by 1E6) since the previous checkpoint, not
					// since the start.
					time2 = System.nanoTime();
					time_difference = (time2 - time1)/1E6;
					time1 = time2;
					logger.info("get news text from sms_push_general_advisory********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + time_difference +" ********");
					
					List<Map<String,Object>> subscribers = null;
                    
					subscribers = getSubscribersList(conn);
					
					time2 = System.nanoTime();
					time_difference = (time2 - time1)/1E6;
					time1 = time2;
					logger.info("getSubscribersList********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + time_difference +" ********");
					
                    // getSubscribersList returns null both when no pending rows exist and when the
                    // query fails.
                    if(subscribers == null) {
                        logger.info("pushNewsSmsContent()  -- subscriber not found");
                        ispushNewsSmsContentInstanceRunning.set(false);
                        conn.close();
                        return;
                    }
                    
					// The map is keyed by the lat and lng text joined together; the sender threads
					// receive it and look up each subscriber's message in it.
					HashMap<String,String> autoWeatherContents = getAutoWeatherSmsContent(conn);
					
					time2 = System.nanoTime();
					time_difference = (time2 - time1)/1E6;
					time1 = time2;
					logger.info("getAutoWeatherSmsContent********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + time_difference +" ********");
                    
					if(subscribers == null || subscribers.isEmpty() || subscribers.size() <= 0 ) {
						logger.warn("sendSMStosubscibers__subscribers_NOT_found");
						ispushNewsSmsContentInstanceRunning.set(false);
						conn.close();
						return;
					}
					else if(autoWeatherContents == null || autoWeatherContents.isEmpty() || autoWeatherContents.size() <= 0 ) {
						logger.warn("sendSMStosubscibers__autoWeatherContents_NOT_found");
						ispushNewsSmsContentInstanceRunning.set(false);
						conn.close();
						return;
					}
					else {
						String smsUrl = ConfigurationLoader.getProperty("SMS_URL_WITHOUT_UTF_8");
						String from = ConfigurationLoader.getProperty("SHORTCODE");
						String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
						
						// The per-thread batch size must parse as an integer; otherwise the
						// exception ends the run through the generic catch.
						Integer totalSubscribersInSingleThread = Integer.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));
						Integer startIndex = 0;
						Integer endIndex = 0;
						// Batch split, e.g. 2500 rows at 1000 per thread give 3 threads over
						// [0,1000), [1000,2000), [2000,2500), and an exact multiple such as 2000
						// gives 2. A per-thread limit of 0 throws ArithmeticException here.
						Integer totalThreads = subscribers.size()/totalSubscribersInSingleThread;
						
						Integer totalSubscribers = subscribers.size();
						if(totalSubscribers <= totalSubscribersInSingleThread) {
                            totalThreads = 1;
                            endIndex = totalSubscribers;
                        }
                        else {
                            totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1) / totalSubscribersInSingleThread;
                            endIndex = totalSubscribersInSingleThread;
                        }
                        
                        // mark the fetched rows as picked up before handing them to the sender threads
                        String query = "update send_sms_sindh set status = 0 WHERE (id >="+ subscribers.get(0).get("id").toString() +") AND (id <="+subscribers.get(subscribers.size()-1).get("id").toString()+")"
                                + " AND status = -100 AND type = ? AND date(dt) = curdate()";
						// The id range is taken from the first and last rows because
						// getSubscribersList orders them by id. The status -100, type and
						// today's-date conditions keep rows that are not pending for this advisory
						// from being changed.
						DBHelper.getInstance().executeDml(query, conn, ConfigurationLoader.getProperty("ADVISORY_SINDH_GENERAL_ID"));
                        
                        
						for(int i = 1; i <= totalThreads; i++) {
							// Each thread gets a subList view of its slice, the shared content map
							// and the DB credentials to open its own connection. The threads are
							// not joined, so this method goes on to close its connection and clear
							// the flag while they may still be sending.
							new Thread( new SendAutoWeatherAdvisorySmsToSubscibersThreadSindh(dBurl, dBuser, dBpassword, smsUrl, from, smsc, 
									subscribers.subList(startIndex, endIndex), autoWeatherContents, startIndex, endIndex )
									).start();
							startIndex = endIndex;
							// Advances the window by a full batch while it fits, otherwise by the
							// remainder. For 2500 rows at 1000 per thread, the bounds move from
							// (0,1000) to (1000,2000) and then to (2000,2500). The value computed
							// after the last thread is never used.
							if(endIndex + totalSubscribersInSingleThread <= totalSubscribers) {
								endIndex = endIndex + totalSubscribersInSingleThread;
								
							}
							else {
								endIndex = endIndex + totalSubscribers % totalSubscribersInSingleThread;
								
							}
						}
						
						time2 = System.nanoTime();
						time_difference = (time2 - time1)/1E6;
						time1 = time2;
						logger.info("send sms to all********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + time_difference +" ********");

						
						
					}
            }
            catch(DatabaseException ex) {
                logger.error("DatabaseException -- pushNewsSmsContent() -- : ", ex);
            }
            catch(Exception ex) {
                logger.error("Exception -- pushNewsSmsContent() -- : ", ex);
            }
			finally {
				// Runs on normal completion, on exceptions and on the early returns above, so the
				// flag cannot stay set after this method exits.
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
			
			// Reached only when the try block ends normally or by an exception; the early returns
			// leave the method before this timing log.
			time2 = System.nanoTime();
			time_difference = (time2 - time1)/1E6;
			time1 = time2;
			logger.info("last end********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + time_difference +" ********");
			
		}
		else {
			// Logged when another push run still holds the flag; this call sends nothing.
			logger.info("pushNewsSmsContent_ispushNewsSmsContentInstanceRunning_true_already_running" );
		}
    }
    
    /**
     * Returns today's pending rows of the general advisory type in id order, limited to
     * TOTAL_SMS_IN_ONE_GO rows. It returns null, never an empty list, when no rows match or a
     * DatabaseException occurs.
     */
    private List<Map<String, Object>> getSubscribersList(Connection conn) {
        List<Map<String, Object>> subscribers = null;
        try {
            query = "SELECT id, cellno, district ,tehsil,lat,lng, news_sms_id FROM send_sms_sindh WHERE status = -100 and type = " + ConfigurationLoader.getProperty("ADVISORY_SINDH_GENERAL_ID") + " and date(dt) = curdate() order by id limit " + 
						ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");
            subscribers = DBHelper.getInstance().query(query, conn);
            if(subscribers.size() > 0) {
                logger.info("getSubscribersList() - :  total subscribers : " + subscribers.size());
                return subscribers;
            }
            logger.error("getSubscribersList() - :  subscribers not found, can't create job");
            return null;
        }
        catch(DatabaseException ex) {
            logger.error("DatabaseException -- getSubscribersList() -- : ", ex);
            return null;
        }
    }
    
    
    
    
    
    /**
     * Collects today's Sindh advisory texts (aw_type 300, no hrs value), upper-cased in SQL, into
     * a map keyed by location.
     */
    private HashMap<String, String> getAutoWeatherSmsContent(Connection conn) {
        HashMap<String, String> locationIdWeatherSms = new HashMap<>();
        query = "SELECT district , UPPER(hex_sms_text) hex_sms_text,tehsil,lat,lng FROM aw_daily_weather where province = 'sindh' AND date = CURDATE() AND hrs IS NULL AND aw_type = 300";
        try {
            List<Map<String, Object>> autoWeatherContents = null;
            autoWeatherContents = DBHelper.getInstance().query(query, conn);
            if(autoWeatherContents.size() > 0) {
                logger.info("getAutoWeatherSmsContent__content_FOUND");
                for(Map<String, Object> autoWeatherContent : autoWeatherContents) {
                        String district = (String) autoWeatherContent.get("district");
                        String smsText = (String) autoWeatherContent.get("hex_sms_text");
                        // The lat and lng strings are joined with no separator. A later row at the
                        // same coordinates replaces an earlier one in the map. A null lat or lng
                        // throws here, and the generic catch then returns null.
                        String identifier = autoWeatherContent.get("lat").toString() + autoWeatherContent.get("lng").toString() ;
                        locationIdWeatherSms.put(identifier, smsText);
                        logger.info("district_id : " + district + " -key - " + identifier + " - hex_sms_text : " + smsText);
                }
                // Logs every stored key and text at debug level only; the map itself is not
                // changed.
                for(Map.Entry<String,String> entry : locationIdWeatherSms.entrySet())  {
                  String key = entry.getKey();
                  String value = entry.getValue();
                  logger.debug("getAutoWeatherSmsContent__key : " + key + "  value : " + value);
                }
                logger.info("\n");
                return locationIdWeatherSms;
            }
            else {
                logger.info("getAutoWeatherSmsContent__content_NOT_found\n\n");
                    // No rows yields null, matching the null check the caller applies before
                    // starting any threads.
                    locationIdWeatherSms = null;
                return locationIdWeatherSms;
            }
        }
        catch(DatabaseException ex) {
            logger.error("DatabaseException -- getAutoWeatherSmsContent() -- : ", ex);
            return null;
        }
        catch(Exception ex) {
            logger.error("Exception -- getAutoWeatherSmsContent() -- : ", ex);
            return null;  
        }
    }

}
