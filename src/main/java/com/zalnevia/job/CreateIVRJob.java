/*
 * Builds today's advisory call job for punjab subscribers who pass a fixed filter, and counts one
 * mobile-terminated call for each of them. createValidatedAdvisoryJob opens the slave connection
 * and passes it to createAdvisoryJob, which opens the outdialer connection for
 * createAdvisorySubJob. That method gets a new list table from createAutoWeatherList and inserts a
 * job row pointing at it, after which the stats update runs on the slave connection. The job's
 * title and service id come from the same JOB_TITLE_ADVISORY and SERVICE_ID_ADVISORY keys that
 * CreateIVRCongestionJob uses to find today's advisory job.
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

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class CreateIVRJob implements Job {

    private static Logger logger = Logger.getLogger(CreateIVRJob.class);

    /**
     * Static, so shared by every instance; each method reads it only right after setting it.
     */
    private static String query = null;

    private static Boolean isExecuting = false;

    @Override
    public void execute(JobExecutionContext context) {
        Object job = null;
        try {
            // A fresh instance is handed with the Quartz context to SchedulerClass; any exception
            // from that is logged and not rethrown.
            job = new CreateIVRJob();
            SchedulerClass obj = new SchedulerClass(context, job);

            logger.info(obj.getClass().getName());
        } catch (Exception e) {
            logger.error("execute() : ", e);
        }
    }

    public void createValidatedAdvisoryJob() {
        logger.info("createValidatedAdvisoryJob_isExecuting_false_execution_started");
        Connection conn = null;
        try {
            logger.info("createValidatedAdvisoryJob_getting_obd_validator_record");
            String dbUrl = ConfigurationLoader.getProperty("slave.db.url");
            String dbUser = ConfigurationLoader.getProperty("slave.db.user");
            String dbPassword = ConfigurationLoader.getProperty("slave.db.password");
            conn = DBConnectionManager.getInstance().getConnection(dbUrl, dbUser, dbPassword);

            // The slave connection serves only the stats insert; the list and the job are written
            // to the outdialer database opened inside createAdvisoryJob.
            createAdvisoryJob(conn);

        } catch (Exception e) {
            isExecuting = false;
            logger.error("Exception -- inside createValidatedAdvisoryJob() -- : ", e);
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.error("SQLException -- inside finally conn.close() -- : ", e);
            }
        }
    }

    /**
     * A failed outdialer connection is logged and ends the run before the stats update. A failed
     * list/job creation is only logged, and the stats update below still runs on the slave
     * connection. connV2A is closed in finally.
     */
    public void createAdvisoryJob(Connection conn) {
        logger.info(" ------- starting job A ------- ");
        Connection connV2A = null;
        try
        {
            String v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
            String V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
            String V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");

            try {
                connV2A = DBConnectionManager.getInstance().getConnection(v2AUrl, V2Auser, V2Apassword);

                createAdvisorySubJob(connV2A);

            } catch (SQLException e) {
                logger.error("SQLException", e);
                return;
            }
            catch (DatabaseException e) {
                logger.error("SQLException", e);
                return;
            }

            // Uses the same subscriber filter as the list copy but reads the subscriber table on
            // the slave connection; each match adds a row with mt_calls 1, or increments mt_calls,
            // counting NULL as 0, when it hits an existing unique key.
            query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) select cellno, now(), last_sub_dt, 0, 1, 0, 0, 0, province from subscriber where province = 'punjab' AND IFNULL(district, 'unknown') != 'unknown' AND status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500) ON DUPLICATE KEY UPDATE mt_calls = IFNULL(mt_calls, 0) + 1";

            try {
                DBHelper.getInstance().executeDml(query, conn);
            } catch (DatabaseException e) {
                logger.error("DatabaseException", e);
            }
        }
        catch (Exception e) {
            logger.info("seviour failure may day may day", e);
        }
        finally
        {
            if (connV2A != null) {
                try {
                    connV2A.close();
                } catch (SQLException e) {
                    logger.error("connV2A cannot be closed", e);
                }
            }
        }
    }
    public void createAdvisorySubJob(Connection connV2) {
        logger.info("\n\n-----------------------------------Advisory Job----------------------------------\n");

        try {

            Integer listId = createAutoWeatherList(connV2);
            logger.debug(" ------list id : " + listId);

            if (listId > 0) {
                // Creating the job

                String jobStartTime = ConfigurationLoader.getProperty("PUNJAB_ADVISORY_START_TIME");
                String jobEndTime =   ConfigurationLoader.getProperty("PUNJAB_ADVISORY_END_TIME");

                // The job row starts with status 0 and max_ptr and last_ptr 0; job_start_dt and
                // job_end_dt join today's date, a space and the configured times, which are
                // therefore bound twice.
                query = "INSERT INTO job ( title, opt, service_id, list_id, daily_start_time, daily_end_time, job_start_dt, job_end_dt, job_share, status, isComplete, max_ptr, last_ptr, created_by, created_dt ) VALUES ( ?,?,?,?,  ?, ?, CONCAT(CURDATE(), ' ', ?), CONCAT(CURDATE(), ' ', ?), 0, 0, b'0', 0, 0, 'SCHEDULAR', NOW())";
                logger.debug(query);

                logger.debug("--------------- : "+ConfigurationLoader.getProperty("JOB_TITLE_ADVISORY")+" : "+ ConfigurationLoader.getProperty("OPERATOR")+" : "+Integer.parseInt(ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY").toString()));

                // A non-numeric SERVICE_ID_ADVISORY throws NumberFormatException, caught below, so
                // no job row is written even though its list table already exists.
                Integer insertionCheckStatus = DBHelper.getInstance().executeDml(query, connV2, ConfigurationLoader.getProperty("JOB_TITLE_ADVISORY"), ConfigurationLoader.getProperty("OPERATOR"), Integer.parseInt(ConfigurationLoader.getProperty("SERVICE_ID_ADVISORY").toString()), listId,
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

    private Integer createAutoWeatherList(Connection connV2) {
        try {

            Integer latestId = -1;

            // Creating list record
            query = "INSERT INTO list (id, total_record, created_dt) VALUES (null, ?, NOW())";
            // Inserts the list row with total_record -100 as a placeholder and takes the generated
            // key; an empty key list throws, and the method then returns -100.
            List<?> ids = DBHelper.getInstance().insert(query, connV2, -100);
            latestId = Long.valueOf("" + ids.get(0)).intValue();

            if (latestId > 0) {
                // Creating list
                logger.info("query DONE : " + query);

                // Each list gets its own table named after the new id.
                query = "CREATE TABLE list_" + latestId + " ( id int(11) NOT NULL AUTO_INCREMENT, cellno varchar(15) DEFAULT NULL, lang varchar(10) DEFAULT NULL, sub_name varchar(255) DEFAULT NULL, srvc_id varchar(255) DEFAULT NULL, province varchar(255) DEFAULT NULL, district varchar(255) DEFAULT NULL, tehsil VARCHAR(30) DEFAULT NULL, lat DECIMAL(9, 6), lng DECIMAL(9, 6), sub_dt datetime DEFAULT NULL, PRIMARY KEY (id) )";
                DBHelper.getInstance().executeDml(query, connV2);

                // Selects subscribers in province 'punjab' with a known district (NULL counts as
                // 'unknown'), status above 0, bc_mode VOICE or BOTH and alert_type 100 or 500,
                // dropping the first character of cellno, e.g. '0123' becomes '123'.
                query = "insert into list_" + latestId + " (cellno, lang, sub_name, srvc_id, province, district, tehsil, lat, lng, sub_dt)  select substring(cellno, 2) as cellno, lang, sub_name, srvc_id, province,  district, tehsil, lat, lng, last_sub_dt from subscriber_zalnevia where province = 'punjab' AND IFNULL(district, 'unknown') != 'unknown' AND status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500)";
                logger.info("List_" + latestId + "Insert_Query : " + query);
                DBHelper.getInstance().executeDml(query, connV2);

                query = "select count(*) from list_" + latestId;

                Long listCount = null;
                // The cast expects the driver to return COUNT(*) as a Long; any other type is
                // caught below and yields -100 after the table was created.
                listCount = (Long) DBHelper.getInstance().singleResult(query, connV2);

                if (listCount != null) {
                    if (listCount > 0) {

                        query = "update list set total_record = ? where id = ?";

                        // Only a positive count replaces the placeholder; with zero rows
                        // total_record stays -100, and the id is still returned so a job is
                        // created.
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

        // Reached after any caught exception or a non-positive generated id; createAdvisorySubJob
        // skips the job insert for any value not above 0.
        return -100;
    }
}
