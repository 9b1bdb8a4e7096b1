/*
 * Sends the day's automatic weather advisory SMS batch across worker threads. When Quartz fires, a
 * fresh instance goes to SchedulerClass. sendSMStosubscibers holds a static AtomicBoolean so that
 * only one run works at a time. It stops early if the Kannel store size can't be read or has
 * reached its limit. It then loads up to a configured number of today's pending (-100) advisory
 * rows from send_sms, along with today's Punjab weather texts keyed by coordinates. It marks that
 * batch as status 0 and hands consecutive slices of it to
 * SendAutoWeatherAdvisorySmsToSubscibersThread workers.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.KannelStatusChecker;
import com.zalnevia.execute.SendAutoWeatherAdvisorySmsToSubscibersThread;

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

public class PushAutoWeatherAdvisory implements Job {

    private static Logger logger = Logger.getLogger(PushAutoWeatherAdvisory.class);
    /**
     * Shared by all instances, and reassigned by each query builder before use.
     */
    private static String query = null;
    /**
     * Static, so all instances that Quartz creates share it. Only a caller whose compareAndSet
     * flips it from false to true does any work. Every exit path, and the finally, set it back to
     * false.
     */
    private static final AtomicBoolean isSendSMStosubscibersInstanceRunning = new AtomicBoolean(false);

    @Override
    public void execute(JobExecutionContext JEC) throws JobExecutionException {
        Object job = null;
        try {
            job = new PushAutoWeatherAdvisory();
            SchedulerClass sc = new SchedulerClass(JEC, job);
            logger.info(sc.getClass().getName());
        } catch (Exception ex) {
            logger.error("execute() : ", ex);
        }
    }

    /**
     * Times each phase with System.nanoTime and logs it in milliseconds. The difference divided by
     * 1,000,000 converts nanoseconds to ms, and startTime moves forward after each phase.
     */
    public void sendSMStosubscibers() {
        long startTime = System.nanoTime();
        long endTime = 0;
        double iterationTime = 0;
        logger.info("start point 0 *********sendSMStosubscibers_level_1");
        if (isSendSMStosubscibersInstanceRunning.compareAndSet(false, true)) {
            logger.info("sendSMStosubscibers_level_2");
            Connection conn = null;
            try {
                logger.info("**declaring KannelStatusChecker**");
                // -100 is the sentinel for "store size not fetched", tested with Double.equals
                // below.
                Double storeSize = -100d, maxStoreSize = -100d;
                // A missing TEST_ENV counts as 100, which means the real Kannel check. A value of
                // 0 or below skips the checker and assumes size 100. A non-numeric value throws,
                // and the outer catch logs it.
                int testingEnv = ((ConfigurationLoader.getProperty("TEST_ENV")) == null) ? 100 : Integer.parseInt(ConfigurationLoader.getProperty("TEST_ENV"));
                if (testingEnv > 0) {
                    KannelStatusChecker kannelStatusChecker = new KannelStatusChecker();
                    //get latest available store size
                    logger.info("**getting storeSize**");
                    storeSize = kannelStatusChecker.getStoreSize();
                    logger.info("**storeSize : " + storeSize);
                } else {
                    storeSize = 100d;
                }

                // A missing property makes parseDouble throw, which is caught and logged, so
                // nothing is sent.
                maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));
                logger.info("store size : " + storeSize + " / maxStoreSize : " + maxStoreSize);

                if (storeSize.equals(-100d)) {
                    logger.warn("store size cannot be fetched error");
                    isSendSMStosubscibersInstanceRunning.set(false);
                    return;
                }

                // Backpressure: with storeSize 100 and maxStoreSize 100, the run returns without
                // touching send_sms.
                if (storeSize >= maxStoreSize) {
                    logger.warn("store size is greater than maxStoreSize : " + storeSize + " / " + maxStoreSize);
                    isSendSMStosubscibersInstanceRunning.set(false);
                    return;
                }
                logger.info("sendSMStosubscibers_level_3");
                String dBurl = ConfigurationLoader.getProperty("slave.db.url");
                String dBuser = ConfigurationLoader.getProperty("slave.db.user");
                String dBpassword = ConfigurationLoader.getProperty("slave.db.password");
                String smsUrl = ConfigurationLoader.getProperty("SMS_URL_WITHOUT_UTF_8");
                String from = ConfigurationLoader.getProperty("SHORTCODE");
                String smsc = ConfigurationLoader.getProperty("SEND_SMSC");
                // Batch size per worker. A value of 0 reaches the division below whenever there
                // are subscribers, and the resulting ArithmeticException is caught and logged.
                Integer totalSubscribersInSingleThread = Integer.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));
                // This connection is used only for the reads and the status update here. Workers
                // get the credentials, not this connection.
                conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);
                logger.info("sendSMStosubscibers_level_4_____" + conn.toString());
                List<Map<String, Object>> subscribers = getSubscribersList(conn);
                endTime = System.nanoTime();
                iterationTime = (double) (endTime - startTime) / 1000000;
                startTime = endTime;
                logger.info("getSubscribersList********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + iterationTime + " ********");

                HashMap<String, String> autoWeatherContents = getAutoWeatherSmsContent(conn);
                endTime = System.nanoTime();
                iterationTime = (double) (endTime - startTime) / 1000000;
                startTime = endTime;
                logger.info("getAutoWeatherSmsContent********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + iterationTime + " ********");

                // getSubscribersList returns null both on failure and on no rows, so the null test
                // covers both cases.
                if (subscribers == null || subscribers.isEmpty() || subscribers.size() <= 0) {
                    logger.warn("sendSMStosubscibers__subscribers_NOT_found");
                    isSendSMStosubscibersInstanceRunning.set(false);
                    conn.close();
                    return;
                }
                // Without any weather text there is nothing to send, so the batch stays at -100
                // for a later run.
                if (autoWeatherContents == null || autoWeatherContents.isEmpty() || autoWeatherContents.size() <= 0) {
                    logger.warn("sendSMStosubscibers__autoWeatherContents_NOT_found");
                    isSendSMStosubscibersInstanceRunning.set(false);
                    conn.close();
                    return;
                }
                // Slices are the half-open ranges [indexStart, indexEnd). For example, with 2500
                // rows and 1000 per thread there are 3 threads and the slices are [0,1000),
                // [1000,2000) and [2000,2500).
                Integer indexStart = 0;
                Integer indexEnd = 0;
                Integer totalThreads = 0;
                Integer totalSubscribers = subscribers.size();
                if (totalSubscribers <= totalSubscribersInSingleThread) {
                    totalThreads = 1;
                    indexEnd = totalSubscribers;
                } else {
                    // number of threads, rounded up so the last partial batch gets its own thread
                    totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1) / totalSubscribersInSingleThread;
                    indexEnd = totalSubscribersInSingleThread;
                }
                // Moves the fetched rows from -100 to 0 before any thread starts, so an
                // overlapping or later run does not select them again. The id range relies on
                // getSubscribersList ordering by id, and its conditions leave the range's rows of
                // another type, day or status alone. This local query hides the static field.
                String query = "update send_sms"
                        + " set status = 0 WHERE (id >=" + subscribers.get(0).get("id").toString() + ") "
                        + "AND (id <=" + subscribers.get(subscribers.size() - 1).get("id").toString() + ")"
                        + " AND status = -100 AND type = ? AND date(dt) = curdate()";
                DBHelper.getInstance().executeDml(query, conn, ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY"));

                // Threads are started but not joined. The finally releases the guard once they are
                // started, not when they finish. Each slice is a subList view over the one fetched
                // list.
                for (int i = 1; i <= totalThreads; i++) {
                    //execute weather thread
                    Thread thread = new Thread(new SendAutoWeatherAdvisorySmsToSubscibersThread(
                            dBurl, dBuser, dBpassword, smsUrl, from, smsc, subscribers.subList(indexStart, indexEnd), autoWeatherContents, indexStart, indexEnd));
                    thread.start(); // invoke the thread which calls the run() method

                    // After the second slice in the example, 2000+1000 exceeds 2500, so indexEnd
                    // becomes 2000 + 2500 % 1000 = 2500. With an exact multiple, the remainder is
                    // 0 and the loop has already ended.
                    indexStart = indexEnd;
                    if ((indexEnd + totalSubscribersInSingleThread) <= totalSubscribers) {
                        indexEnd = indexEnd + totalSubscribersInSingleThread;
                    } else {
                        indexEnd = indexEnd + (totalSubscribers % totalSubscribersInSingleThread);
                    }
                }
                endTime = System.nanoTime();
                iterationTime = (double) (endTime - startTime) / 1000000;
                startTime = endTime;
                logger.info("sms_sent to all********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + iterationTime + " ********");
            } catch (Exception ex) {
                logger.error("Exception -- sendSMStosubscibers() -- : ", ex);
            } finally {
                // Runs after the early returns as well, so the guard is always cleared even when
                // an exception is thrown.
                isSendSMStosubscibersInstanceRunning.set(false);
                try {
                    if (conn != null) {
                        logger.info("***********connection close in finally***********");
                        conn.close();
                    }
                    endTime = System.nanoTime();
                    iterationTime = (double) (endTime - startTime) / 1000000;
                    startTime = endTime;
                    logger.info("finally********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + iterationTime + " ********");
                } catch (SQLException e) {
                    logger.error("SQLException_in_finally", e);
                }
            }
            endTime = System.nanoTime();
            iterationTime = (double) (endTime - startTime) / 1000000;
            startTime = endTime;
            logger.info("the end********Alpha_thread_id :" + Thread.currentThread().getId() + "    time:" + iterationTime + " ********");
        } else {
            // Another call holds the guard, so this trigger does no work.
            logger.info("pushNewsSmsContent_isSendSMStosubscibersInstanceRunning_true_already_running");
        }

    }

    /**
     * Returns today's still-pending advisory rows in id order, capped at TOTAL_SMS_IN_ONE_GO. The
     * id order is what lets the caller mark the batch by its first and last id. Returns null both
     * for an empty result and on any exception.
     */
    private List<Map<String, Object>> getSubscribersList(Connection conn) {
        List<Map<String, Object>> subscribers = null;
        try {
            query = "SELECT id, cellno, srvc_id, district ,tehsil,lat,lng "
                    + " FROM send_sms"
                    + " WHERE status = -100 and type = " + ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY")
                    + " and date(dt) = curdate()"
                    + " order by id limit " + ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");
            // Values are concatenated into the SQL, so no parameters are bound.
            subscribers = DBHelper.getInstance().query(query, conn, new Object[0]);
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
        } catch (Exception ex) {
            logger.error("Exception -- getSubscribersList() -- : ", ex);
            return null;
        }
    }

    /**
     * Maps a coordinate key to today's Punjab weather text, taking only rows whose hrs is NULL.
     * District and tehsil are read only for logging. Returns null when there are no rows or on
     * error.
     */
    private HashMap<String, String> getAutoWeatherSmsContent(Connection conn) {
        HashMap<String, String> locationIdWeatherSms = new HashMap<String, String>();
        query = "SELECT "
                + "district, "
                + "UPPER(hex_sms_text) hex_sms_text,tehsil,lat,lng "
                + "FROM aw_daily_weather"
                + " where province='punjab' AND date = CURDATE() AND hrs IS NULL";
        try {
            List<Map<String, Object>> autoWeatherContents = null;
            autoWeatherContents = DBHelper.getInstance().query(query, conn, new Object[0]);
            if (autoWeatherContents.size() > 0) {
                logger.info("getAutoWeatherSmsContent__content_FOUND");
                for (Map<String, Object> autoWeatherContent : autoWeatherContents) {
                    String district = (String) autoWeatherContent.get("district");
                    String smsText = (String) autoWeatherContent.get("hex_sms_text");
                    // The key is the lat string followed by the lng string, so lat 31.5 and lng
                    // 74.3 give "31.574.3". A later row with the same key replaces the earlier
                    // one. A NULL lat or lng throws here, and the whole map is dropped for null.
                    String identifier = autoWeatherContent.get("lat").toString() + autoWeatherContent.get("lng").toString();
                    locationIdWeatherSms.put(identifier, smsText);
                    logger.info("district_id : " + district + " -key - " + identifier + " - hex_sms_text : " + smsText);
                }
                for (Map.Entry<String, String> entry : locationIdWeatherSms.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    logger.info("getAutoWeatherSmsContent__key : " + key + "  value : " + value);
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
            return null;
        } catch (Exception ex) {
            logger.error("Exception -- getAutoWeatherSmsContent() -- : ", ex);
            return null;
        }
    }

    private HashMap<String, String> getAutoAdvisorySmsContent(Connection conn) {
        HashMap<String, String> cropIdAdvisorySms = new HashMap<String, String>();
        query = "SELECT "
                + "srvc_id, "
                + "sms_text_advisory_only "
                + "FROM sms_push_advisory"
                + " GROUP BY srvc_id";
        try {
            List<Map<String, Object>> autoAdvisoryContents = null;
            autoAdvisoryContents = DBHelper.getInstance().query(query, conn, new Object[0]);
            if (autoAdvisoryContents.size() > 0) {
                logger.info("getAutoAdvisorySmsContent__content_FOUND");
                for (Map<String, Object> autoAdvisoryContent : autoAdvisoryContents) {
                    String srvcId = (String) autoAdvisoryContent.get("srvc_id");
                    String smsText = (String) autoAdvisoryContent.get("sms_text_advisory_only");
                    cropIdAdvisorySms.put(srvcId, smsText);
                }
                for (Map.Entry<String, String> entry : cropIdAdvisorySms.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    logger.info("getAutoAdvisorySmsContent__key : " + key + " value : " + value);
                }
                logger.info("\n");
                return cropIdAdvisorySms;
            } else {
                logger.info("getAutoAdvisorySmsContent__content_NOT_found\n\n");
                autoAdvisoryContents = null;
                return cropIdAdvisorySms;
            }
        } catch (DatabaseException ex) {
            logger.error("DatabaseException -- getAutoAdvisorySmsContent() -- : ", ex);
            return null;
        } catch (Exception ex) {
            logger.error("Exception -- getAutoAdvisorySmsContent() -- : ", ex);
            return null;
        }
    }
}
