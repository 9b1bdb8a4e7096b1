/*
 * Queues advisory SMS rows for Punjab subscribers and updates their daily usage counters. The
 * Quartz entry point only passes the job context and a fresh instance to SchedulerClass, and logs
 * any failure instead of rethrowing it. punjabAdvisorySendSmsQuery runs two statements on one
 * connection, in order: the first inserts pending rows into send_sms, and the second counts those
 * rows into sub_daily_usage_stats. Both statements are built into the static query field.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class PunjabAdvisorySms implements Job {

    private static Logger logger = Logger.getLogger(PunjabAdvisorySms.class);
    /**
     * Shared by every instance and overwritten by each statement before it is logged and run.
     */
    private static String query = "";

    @Override
    public void execute(JobExecutionContext jec) {
        Object job = null;
        try {
            job = new PunjabAdvisorySms();
            SchedulerClass sc = new SchedulerClass(jec, job);
            logger.info(sc.getClass().getName());
        } catch (Exception ex) {
            logger.error("execute() : ", ex);
        }
    }

    public void punjabAdvisorySendSmsQuery() {
        Connection conn = null;
        try {
            String url = ConfigurationLoader.getProperty("slave.db.url");
            String user = ConfigurationLoader.getProperty("slave.db.user");
            String pass = ConfigurationLoader.getProperty("slave.db.password");
            // Both statements run on this one connection, built from the slave.db properties.
            conn = DBConnectionManager.getInstance().getConnection(url, user, pass);

            // The cellno swaps its first character for 92, so '0312…' becomes '92312…'. The
            // configured advisory service id is spliced in as the type, and status -100 marks the
            // row as pending for the sender job. Only subscribers with a known district, tehsil
            // and coordinates are taken.
            query = "insert into send_sms (cellno, type, dt, sub_dt, status, srvc_id, district,tehsil,lat,lng) "
                    + "select concat('92', substring(cellno,2)) as cellno, "
                    + ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY")
                    + " , NOW(), last_sub_dt, -100, srvc_id, district,tehsil,lat,lng "
                    + "from subscriber "
                    + "where province = 'punjab' AND IFNULL(district, 'unknown') != 'unknown' "
                    + "  AND IFNULL(tehsil, 'unknown') != 'unknown' AND  IFNULL(lat, '0.0') != '0.0' AND IFNULL(lng, '0.0') != '0.0'"
                    + "AND status > 0 "
                    + "AND bc_mode IN ('SMS', 'BOTH') "
                    + "AND alert_type IN (100, 500)";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn, new Object[0]);

            // Turns '92312…' back into '0312…' and counts one MT SMS for every send_sms row with a
            // negative status. When the insert hits an existing key, mt_sms goes up by one, so a
            // NULL count becomes 1.
            query = "INSERT INTO sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) "
                    + "SELECT concat('0', substring(cellno,3)), CURDATE(), sub_dt, 0, 0, 0, 1, 0, 'punjab' FROM send_sms WHERE status < 0 "
                    + "ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";
            logger.info(query);
            DBHelper.getInstance().executeDml(query, conn, new Object[0]);
        } catch (DatabaseException ex) {
            logger.error("DatabaseException -- sendTestSms() -- : ", ex);
        } catch (Exception ex) {
            logger.error("Exception -- sendTestSms() -- : ", ex);
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                logger.error("Exception -- inside finally conn.close() -- : ", e);
            }
        }
    }
}
