/*
 * Refreshes weather for the sites whose province is 'gb' by running one WeatherService task per
 * site with coordinates, on a fixed-size pool. Quartz calls execute, which hands a fresh instance
 * and the job context to SchedulerClass, and syncGBWeatherFromAPI performs the run. Before any
 * task is submitted, one update marks the selected id range with status 50 and a lock time. A
 * single connection per run serves the select, that update and every task. A static flag stops
 * runs from overlapping, and submissions are paced in bursts of tps.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.zalnevia.common.DBConnectionManager;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.util.Utils;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class UpdateGBWeatherForEvening implements Job {

    private static final Logger logger = Logger.getLogger(UpdateGBWeatherForEvening.class);
    /**
     * Static, so the new instance made in execute and any other instance see the same value. A
     * second run started while it is true returns immediately, and the finally block resets it
     * even after a failure.
     */
    private static boolean is_running = false;
    private ThreadPoolExecutor executor;
    /**
     * Pool size and burst size, parsed at construction. A missing or non-numeric SQL_RECORD_LIMIT
     * makes Integer.valueOf throw, so construction fails.
     */
    private int tps = Integer.valueOf(ConfigurationLoader.getProperty("SQL_RECORD_LIMIT"));
    /**
     * Burst length in milliseconds, 1000 unless THREAD_DELAY_VALUE is set.
     */
    private static int threadDelay = Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE", "1000"));


    public void execute(JobExecutionContext context) {
        Object obj = null;
        try {
            // SchedulerClass receives a fresh instance rather than this one. Any exception is only
            // printed, so execute returns normally.
            obj = new UpdateGBWeatherForEvening();
            new SchedulerClass(context, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces STP-J-T1, STP-J-T2 and so on. A new factory is built per run, so the number starts
     * at 1 again each time.
     */
    private class SmsJobThreadFactory implements ThreadFactory {

        private final String name;
        private final AtomicInteger integer = new AtomicInteger(1);

        public SmsJobThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name + "-T" + integer.getAndIncrement());
        }
    }

    /**
     * Logs and drops the task. Since the queue is unbounded, rejection can only follow shutdown.
     */
    private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            logger.error("=> thread rejected: " + r.toString());
        }
    }

    /**
     * This method called for to sync weather for only GB sites from a weather provider API
     */
    public void syncGBWeatherFromAPI() throws DatabaseException {
        if (is_running) {
            return;
        }
        is_running = true;
        logger.info("syncWeatherFromAPI method start");
        String selectQuery;
        List<Map<String, Object>> sitesMap;
        Map<String, String> siteData;
        Connection conn = null;
        try {
            // Fixed at tps threads with an unbounded queue: execute returns at once, and extra
            // tasks wait for a free thread.
            executor = new ThreadPoolExecutor(tps, tps, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), new SmsJobThreadFactory("STP-J"), new RejectedExecutionHandlerImpl());
            conn = DBConnectionManager.getInstance().getConnection();
            // Ordered by s.id, so the first and last rows hold the lowest and highest id used for
            // the range update below.
            selectQuery = "SELECT s.id,s.province,district,tehsil,name,lat,lng FROM site s INNER JOIN province p ON p.id=s.province WHERE province='gb' ORDER BY s.id";
            sitesMap = DBHelper.getInstance().query(selectQuery, conn);
            
            if (sitesMap != null && sitesMap.size() > 0) {
                String firstId = sitesMap.get(0).get("id").toString();
                String lastId = sitesMap.get(sitesMap.size() - 1).get("id").toString();
                // Locks by range, not by list. If ids 4, 9 and 17 are selected, it runs BETWEEN 4
                // AND 17, setting status 50 and lock_dt to the database's current time for every
                // gb row in that range.
                String updateQuery = "UPDATE site SET status=50,lock_dt=NOW() WHERE province='gb' AND id BETWEEN ? AND ?";
                DBHelper.getInstance().executeDml(updateQuery, conn, firstId, lastId);
                Long chuckstartTime = System.currentTimeMillis();
                for (Map<String, Object> row : sitesMap) {
                    siteData = new HashMap();
                    // A null in any of these columns makes toString throw, which stops the loop in
                    // the catch. Tasks already queued still finish.
                    siteData.put("lat", row.get("lat").toString());
                    siteData.put("lng", row.get("lng").toString());
                    siteData.put("id", row.get("id").toString());
                    siteData.put("site_id", row.get("name").toString());
                    siteData.put("province", row.get("province").toString());
                    siteData.put("district", row.get("district").toString());
                    siteData.put("tehsil", row.get("tehsil").toString());
                    logger.info("Site Data - " + siteData.toString());
                    if (siteData.get("lat").isEmpty() || siteData.get("lng").isEmpty()) {
                        continue;
                    }

                    // Each task gets its own map but the same conn, which stays open until the
                    // pool has terminated.
                    executor.execute(new WeatherService(siteData, conn));
                    // Paces bursts. With threadDelay 1000, if tps tasks are active 400 ms after
                    // the burst began, the loop sleeps 600 ms and then restarts the timer; after
                    // 1500 ms it does not sleep.
                    if (executor.getActiveCount() == tps) {
                        long timeDiff = new Date().getTime() - chuckstartTime;
                        if (timeDiff < threadDelay) {
                            Thread.sleep(threadDelay - timeDiff);
                        }
                        chuckstartTime = System.currentTimeMillis();
                    }
                }
            } else {
                logger.info("No GB sites found to be updated.");
            }
        } catch (Exception e) {
            // Also catches a failed select or update, in which case no task is submitted, and an
            // interrupt during the pacing sleep.
            logger.error(e.getMessage(), e);
        } finally {
            // Waits for every task, queued ones included, before the shared connection is closed below.
            executor.shutdown();
            while (!executor.isTerminated()) {
                sleepThread(threadDelay);
            }
            Utils.closeConnection(conn);
            is_running = false;
        }
    }

    /**
     * Sleeps threadDelay minus the argument. On interrupt it logs and returns, letting the
     * termination loop keep polling.
     */
    private void sleepThread(long timeDiff) {
        try {
            Thread.sleep(threadDelay - timeDiff);
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
