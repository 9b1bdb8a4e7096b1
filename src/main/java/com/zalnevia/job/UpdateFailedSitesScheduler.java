/*
 * Refreshes weather for every site row whose status is 200 by running one WeatherService task per
 * row that has coordinates, on a fixed-size pool. Quartz calls execute, which hands a fresh
 * instance and the job context to SchedulerClass, and syncFailedSitesWeatherFromAPI performs the
 * run. One connection is opened per run and shared by the select and by every task. A static flag
 * stops runs from overlapping, and submissions are paced in bursts of tps.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.zalnevia.common.DBConnectionManager;
import com.agiserver.helper.DBHelper;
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

public class UpdateFailedSitesScheduler implements Job {

    private static final Logger logger = Logger.getLogger(UpdateFailedSitesScheduler.class);
    /**
     * Static, so it is shared by every instance, including the new one built in execute. A call
     * made while it is true returns at once, and the finally block clears it even when the run
     * fails.
     */
    private static boolean is_running = false;
    private ThreadPoolExecutor executor;
    /**
     * Both the pool size and the burst size for pacing, read when the instance is built. A missing
     * or non-numeric SQL_RECORD_LIMIT makes Integer.valueOf throw, so no instance can be created.
     */
    private int tps = Integer.valueOf(ConfigurationLoader.getProperty("SQL_RECORD_LIMIT"));
    /**
     * Minimum length of a burst in milliseconds; it is 1000 when THREAD_DELAY_VALUE is not set.
     */
    private static int threadDelay = Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE", "1000"));


    /**
     * This method called whenever the job runs.
     */
    public void execute(JobExecutionContext context) {
        Object obj = null;
        try {
            // The new instance, not this one, goes to SchedulerClass with the Quartz context.
            // Exceptions are printed and swallowed, so execute returns normally on them.
            obj = new UpdateFailedSitesScheduler();
            new SchedulerClass(context, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names threads STP-J-T1, STP-J-T2 and so on. The counter lives in the factory, and each run
     * builds a new factory, so numbering restarts at 1 every run.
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
     * Only logs, and the task is dropped. With the unbounded queue used here, a task can be
     * rejected only after shutdown.
     */
    private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            logger.error("=> thread rejected: " + r.toString());
        }
    }

    /**
     * This method called for to sync weather from a weather provider API for those
     * sites whose request could not be completed (sites with status 200)
     */
    public void syncFailedSitesWeatherFromAPI(){
    if (is_running) {
            return;
        }
        is_running = true;
        logger.info("syncWeatherFromAPI method start for failed requests");
        String selectQuery;
        List<Map<String, Object>> sitesMap;
        Map<String, String> siteData;
        String id;
        Connection conn = null;
        try {
            // Core and maximum size are both tps, and the LinkedBlockingQueue is unbounded, so
            // execute never blocks: up to tps tasks run and the rest wait in the queue.
            executor = new ThreadPoolExecutor(tps, tps, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), new SmsJobThreadFactory("STP-J"), new RejectedExecutionHandlerImpl());
            conn = DBConnectionManager.getInstance().getConnection();
            selectQuery = "SELECT * FROM site WHERE status=200 ORDER BY id";
            sitesMap = DBHelper.getInstance().query(selectQuery, conn);
            // based on status 200 all available site ids get extracted.
            if (sitesMap != null && sitesMap.size() > 0) {
                Long chuckstartTime = System.currentTimeMillis();
                for (Map<String, Object> row : sitesMap) {
                    id = row.get("id") == null ? "" : row.get("id").toString();
                    siteData = new HashMap();
                    // A null lat, lng, name, province, district or tehsil makes toString throw.
                    // That ends the loop and jumps to the catch, while tasks already submitted
                    // still run.
                    siteData.put("lat", row.get("lat").toString());
                    siteData.put("lng", row.get("lng").toString());
                    siteData.put("id", id);
                    siteData.put("site_id", row.get("name").toString());
                    siteData.put("province", row.get("province").toString());
                    siteData.put("district", row.get("district").toString());
                    siteData.put("tehsil", row.get("tehsil").toString());
                    logger.info("lat: " + row.get("lat").toString() + ", lng: " + row.get("lng").toString() + ", siteId: " + row.get("id").toString() + ", siteData - " + siteData.toString());
                    if (siteData.get("lat").isEmpty() || siteData.get("lng").isEmpty()) {
                        continue;
                    }
                    executor.execute(new WeatherService(siteData, conn));
                    // Once all tps threads are busy, the loop waits out the rest of threadDelay,
                    // measured from the start of the burst. With threadDelay 1000 and a burst
                    // begun 300 ms ago, it sleeps 700 ms; at 1200 ms it does not sleep.
                    if (executor.getActiveCount() == tps) {
                        long timeDiff = new Date().getTime() - chuckstartTime;
                        if (timeDiff < threadDelay) {
                            Thread.sleep(threadDelay - timeDiff);
                        }
                        chuckstartTime = System.currentTimeMillis();
                    }
                }
            } else {
                logger.info("No failed sites found to be updated.");
            }
        } catch (Exception e) {
            // Reached also when the pacing sleep is interrupted. Submission stops, but queued
            // tasks still run before the connection is closed.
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
     * Sleeps threadDelay minus the argument. An interrupt is logged and not rethrown, so the
     * polling loop above goes on.
     */
    private void sleepThread(long timeDiff) {
        try {
            Thread.sleep(threadDelay - timeDiff);
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
