/*
 * Builds a same-day retry job for the numbers whose calls in today's advisory job ended with the
 * 'Congestion (circuits busy)' result. createValidatedAdvisoryJob opens the outdialer connection
 * and loads configuration into the instance fields. It goes on only if no congestion job exists
 * for today and the advisory job's results table has reached its max_ptr. createAdvisoryJob then
 * runs createCongestionAdvisorySubJob, which uses createAutoWeatherList to copy the congested rows
 * into a new list table and then inserts a job row for it. Afterwards one mobile-terminated call
 * per congested number is recorded in sub_daily_usage_stats, and the fields must already be set
 * before those methods run.
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class CreateIVRCongestionJob implements Job {

    private static Logger logger = Logger.getLogger(CreateIVRCongestionJob.class);

    /**
     * Holds the SQL being built; being static it is shared by every instance, and each method
     * reads it only right after assigning it.
     */
    private static String query = null;

    private static Boolean isExecuting = false;
    /**
     * These fields are filled from configuration in createValidatedAdvisoryJob and read by
     * createCongestionAdvisorySubJob and createAutoWeatherList, so calling those methods first
     * leaves them null or 0.
     */
    String congestionJobTitle = null;
    String advisoryJobTitle = null;
    String operator = null;
    int advisorySrvcId = 0;
    String jobStartTime = null;
    String jobEndTime = null;
    /**
     * Prepended with no separator to the job and list table names, so it must carry its own
     * separator, e.g. "congdb." turns "job" into "congdb.job".
     */
    String congestionDbName = null;

    @Override
    public void execute(JobExecutionContext context) {
        Object job = null;
        try {
            // A fresh instance is handed with the Quartz context to SchedulerClass; any exception
            // from that is logged and not rethrown to Quartz.
            job = new CreateIVRCongestionJob();
            SchedulerClass obj = new SchedulerClass(context, job);

            logger.info(obj.getClass().getName());
        } catch (Exception e) {
            logger.error("execute() : ", e);
        }
    }

    public void createValidatedAdvisoryJob() {
        logger.info("createValidatedAdvisoryJob_isExecuting_false_execution_started");
        Connection connV2A = null;
        Map<String, Object> advisoryJob =null;
        int prevJobId = 0;
        int prevListId =0;
        int maxPtr =0;
        try {
            logger.info("createValidatedAdvisoryJob_getting_obd_validator_record");
            String v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
            String V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
            String V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");
            connV2A = DBConnectionManager.getInstance().getConnection(v2AUrl, V2Auser, V2Apassword);
            congestionDbName = ConfigurationLoader.getProperty("CONGESTION_DB_NAME");
            advisoryJobTitle = ConfigurationLoader.getProperty("JOB_TITLE_ADVISORY");
            congestionJobTitle =ConfigurationLoader.getProperty("PUNJAB_CONGESTION_ADVISORY_JOB_TITLE");
            // A non-numeric SERVICE_ID_ADVISORY throws NumberFormatException here, which the outer
            // catch logs, ending the run before any query.
            advisorySrvcId =Integer.parseInt(ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY"));
            operator = ConfigurationLoader.getProperty("OPERATOR");
            // Guards against a second congestion job: createCongestionAdvisorySubJob inserts its
            // job with this same title and service id and a job_start_dt on today's date, so once
            // that insert succeeds every later call today returns here.
            String result = DBHelper.getInstance().singleResult("SELECT COUNT(*) FROM "+congestionDbName+"job WHERE title = '"+congestionJobTitle+"' AND service_id = ? AND DATE(job_start_dt) = CURDATE()", connV2A, advisorySrvcId).toString();
            int todayCongestionJobCount = Integer.parseInt(result);
            if(todayCongestionJobCount!=0){
                logger.info("already created punjab_congestion_job...");
                return;
            }
            // Reads today's advisory job from the unprefixed job table; if several match, LIMIT 1
            // takes one with no ORDER BY to fix which.
            advisoryJob = DBHelper.getInstance().firstRow("SELECT id AS job_id, list_id, max_ptr FROM job WHERE title = '"+advisoryJobTitle+"' AND service_id = ? AND DATE(job_start_dt) = CURDATE() LIMIT 1", connV2A, advisorySrvcId);
            if(advisoryJob != null){
                prevJobId = Integer.parseInt(advisoryJob.get("job_id").toString());
                prevListId = Integer.parseInt(advisoryJob.get("list_id").toString());
                maxPtr = Integer.parseInt(advisoryJob.get("max_ptr").toString());
                // The row count of the previous job's results table is compared with its max_ptr:
                // with max_ptr 5000, 5000 rows lets the congestion job be built, while 4200 rows
                // leaves this call without creating anything.
                String res = DBHelper.getInstance().singleResult("SELECT COUNT(*) FROM job_"+prevJobId+"_results", connV2A).toString();
                int lastPtr = Integer.parseInt(res);
                if(lastPtr>=maxPtr) {
                    createAdvisoryJob(connV2A, prevListId, prevJobId);
                }
            } else {
                logger.info("No job founded with title : " + advisoryJobTitle + " ,serviceId : 7...");
            }
        } catch (Exception e) {
            isExecuting = false;
            logger.error("Exception -- inside createValidatedAdvisoryJob() -- : ", e);
        } finally {
            // The connection opened here is the one every later method uses, and it is closed only
            // here.
            try {
                if (connV2A != null)
                    connV2A.close();
            } catch (SQLException e) {
                logger.error("connV2A cannot be closed", e);
            }
        }
    }

    public void createAdvisoryJob(Connection connV2A, int prevListId, int prevJobId) {
        logger.info(" ------- starting job A ------- ");
        try
        {
            // Runs before the stats insert and catches all its own exceptions, so the stats insert
            // below still runs when the list or job could not be created.
            createCongestionAdvisorySubJob(connV2A, prevListId, prevJobId);

            // For each number of the previous list whose result carries the congestion reason,
            // adds a row with '0' prefixed to cellno and mt_calls 1; if that hits an existing
            // unique key, mt_calls is incremented instead, counting NULL as 0.
            query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) select CONCAT('0', cellno) AS cellno, now(), sub_dt, 0, 1, 0, 0, 0, province from list_" + prevListId + " where cellno in (select cellno from job_"+prevJobId+"_results where reason_desc ='Congestion (circuits busy)') ON DUPLICATE KEY UPDATE mt_calls = IFNULL(mt_calls, 0) + 1";

            try {
                DBHelper.getInstance().executeDml(query, connV2A);
            } catch (DatabaseException e) {
                logger.error("DatabaseException", e);
            }
        }
        catch (Exception e) {
            logger.info("seviour failure may day may day", e);
        }
    }
    public void createCongestionAdvisorySubJob(Connection connV2, int prevListId, int prevJobId) {
        logger.info("\n\n-----------------------------------Advisory Job----------------------------------\n");
        try {
            // createAutoWeatherList returns the new list id, or -100 on failure, so the job row is
            // inserted only for a positive id; a list with no rows still gets a job.
            Integer listId = createAutoWeatherList(connV2, prevListId, prevJobId);
            logger.debug(" ------list id : " + listId);

            if (listId > 0) {

                jobStartTime = ConfigurationLoader.getProperty("PUNJAB_CONGESTION_ADVISORY_START_TIME");
                jobEndTime = ConfigurationLoader.getProperty("PUNJAB_CONGESTION_ADVISORY_END_TIME");

                // job_start_dt and job_end_dt are today's date, a space and the configured time,
                // e.g. a start time of 09:00:00 gives today at 09:00:00; the two times are bound
                // twice, once for the daily columns and once for these.
                query = "INSERT INTO "+congestionDbName+"job ( title, opt, service_id, list_id, daily_start_time, daily_end_time, job_start_dt, job_end_dt, job_share, status, isComplete, max_ptr, last_ptr, created_by, created_dt ) VALUES ( ?,?,?,?,  ?, ?, CONCAT(CURDATE(), ' ', ?), CONCAT(CURDATE(), ' ', ?), 0, 0, b'0', 0, 0, 'SCHEDULAR', NOW())";
                logger.debug(query);
                logger.debug("--------------- : "+advisoryJobTitle+" : "+ operator+" : "+advisorySrvcId);

                Integer insertionCheckStatus = DBHelper.getInstance().executeDml(query, connV2, congestionJobTitle, operator, advisorySrvcId, listId,
                        jobStartTime, jobEndTime, jobStartTime, jobEndTime);
                if (insertionCheckStatus > 0) {
                    logger.info("createAdvisoryJob() - :  SUCCESS  'job'  list ID : " + listId + " job created");
                } else {
                    logger.warn("createAdvisoryJob() - :  in table  'job'  list ID : " + listId + " record not entered");
                }

            } else {
                logger.error("createAdvisoryJob() - :  can't create job");
            }

        } catch (DatabaseException ex) {
            logger.error("DatabaseException -- createAdvisoryJob() -- : ", ex);
        } catch (Exception ex) {
            logger.error("Exception -- : ", ex);
        }

    }

    private Integer createAutoWeatherList(Connection connV2, int prevListId, int prevJobId) {
        try {

            Integer latestId = -1;

            // Creating list record
            query = "INSERT INTO "+congestionDbName+"list (id, total_record, created_dt) VALUES (null, ?, NOW())";
            // Inserts the list row with total_record -100 as a placeholder and takes the generated
            // key; an empty key list throws, and the method then returns -100.
            List<?> ids = DBHelper.getInstance().insert(query, connV2, -100);
            latestId = Long.valueOf("" + ids.get(0)).intValue();

            if (latestId > 0) {
                // Creating list
                logger.info("query DONE : " + query);

                // Each list gets its own table named after the new id, inside the prefixed
                // database.
                query = "CREATE TABLE "+congestionDbName+"list_" + latestId + " ( id int(11) NOT NULL AUTO_INCREMENT, cellno varchar(15) DEFAULT NULL, lang varchar(10) DEFAULT NULL, sub_name varchar(255) DEFAULT NULL, srvc_id varchar(255) DEFAULT NULL, province varchar(255) DEFAULT NULL, district varchar(255) DEFAULT NULL, tehsil VARCHAR(30) DEFAULT NULL, lat DECIMAL(9, 6), lng DECIMAL(9, 6), sub_dt datetime DEFAULT NULL, PRIMARY KEY (id) )";
                DBHelper.getInstance().executeDml(query, connV2);

                // Copies the previous list's rows whose number appears with the congestion reason
                // in the previous job's results, reading both from unprefixed tables.
                query = "insert into "+congestionDbName+"list_" + latestId + " (cellno, lang, sub_name, srvc_id, province, district, tehsil, lat, lng, sub_dt) select cellno, lang, sub_name, srvc_id, province, district, tehsil, lat, lng, sub_dt from list_" + prevListId + " where cellno in (select cellno from job_"+prevJobId+"_results where reason_desc ='Congestion (circuits busy)')";
                logger.info("List_" + latestId + "Insert_Query : " + query);
                DBHelper.getInstance().executeDml(query, connV2);

                query = "select count(*) from "+congestionDbName+"list_" + latestId;

                Long listCount = null;
                // The cast expects the driver to return COUNT(*) as a Long; any other type throws
                // and is caught below, returning -100 although the table was already created.
                listCount = (Long) DBHelper.getInstance().singleResult(query, connV2);

                if (listCount != null) {
                    if (listCount > 0) {

                        query = "update "+congestionDbName+"list set total_record = ? where id = ?";

                        // Only a positive count replaces the placeholder; with zero rows
                        // total_record stays -100, yet the id is still returned.
                        DBHelper.getInstance().executeDml(query, connV2, Integer.valueOf(listCount.toString()), latestId);
                    } else {
                        logger.info("listCount_size_is_less_than_zero");
                    }
                } else {
                    logger.info("listCount_NULL");
                }
                return latestId;
            } else {
                logger.warn("createAutoWeatherList() - :  in table 'list' 'list_" + latestId + " record not entered");
            }


        } catch (DatabaseException ex) {
            logger.error("DatabaseException -- createAutoWeatherList() -- : ", ex);
        } catch (Exception ex) {
            logger.error("Exception -- createAutoWeatherList() -- : ", ex);
        }

        // Reached after any caught exception or a non-positive generated id; the caller treats any
        // value not above 0 as failure.
        return -100;
    }
}
