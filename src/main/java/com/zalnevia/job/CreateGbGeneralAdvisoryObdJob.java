/*
 * Builds a call list of subscribers whose province is 'gb' and who pass the status, bc_mode and
 * alert_type filters, inserts an outdialer job row for it, then bumps daily usage stats. Quartz
 * calls execute(), which hands the context and a fresh instance to SchedulerClass.
 * createGeneralAdvisoryGbJob opens the slave connection and then the outdialer one. It runs
 * createGerneralAdvisoryGbSubJob on the outdialer connection and the stats insert on the slave
 * connection, and closes both. The sub job asks createGeneralAdvisoryGbList for a list id and
 * inserts a job row for it, while the list method retries its bulk copy with a pause between
 * attempts.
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
import org.quartz.JobExecutionException;

public class CreateGbGeneralAdvisoryObdJob implements Job {
	private static Logger logger = Logger.getLogger(CreateGbGeneralAdvisoryObdJob.class);
	/**
	 * Static, so one string is shared by every instance, and each step reassigns it just before
	 * running it.
	 */
	private static String query = null;
    
    /**
     * Declares JobExecutionException but does not throw it. Any exception, including one from
     * SchedulerClass, is caught and logged here.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        CreateGbGeneralAdvisoryObdJob job = null;
        try {
            job = new CreateGbGeneralAdvisoryObdJob();
            SchedulerClass scheduler = new SchedulerClass(context, job);
            logger.info(scheduler.getClass().getName());
        } catch (Exception ex) {
            logger.error("execute() : ", ex);
        }
        
    }
	
	
	/**
	 * Opens the slave connection before the outdialer one. If the slave connection fails, the
	 * outer catch logs it and no list or job is created.
	 */
	public void createGeneralAdvisoryGbJob(){
		
		String dBurl = ConfigurationLoader.getProperty("slave.db.url");
		String dBuser = ConfigurationLoader.getProperty("slave.db.user");
		String dBpassword = ConfigurationLoader.getProperty("slave.db.password");
		
		Connection conn = null;
		Connection connV2A = null;
        String v2AUrl = null;
        String V2Auser = null;
        String V2Apassword = null;
        
        try {
            conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);
            
            v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
            V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
            V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");
            
            // Inner try so a failed outdialer connection is logged and ends the run before the
            // stats insert; a failed list or job step is logged and the insert still runs on the
            // slave connection.
            try {
                connV2A = DBConnectionManager.getInstance().getConnection(v2AUrl, V2Auser, V2Apassword);
                createGerneralAdvisoryGbSubJob(connV2A);
            } catch (SQLException e) {
                logger.error("SQLException", e);
                // Returning here skips the stats insert, but the finally block still closes conn.
                return;
            } catch (DatabaseException e) {
                logger.error("SQLException", e);
                return;
            }
            
            /*** insert subscriber daily usage stats ***/
            query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) "
                    + "select cellno, CURDATE(), last_sub_dt, 0, 1, 0, 0, 0, province from subscriber where province = 'gb' "
                    + "AND IFNULL(district, 'unknown') != 'unknown' AND status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500) "
                    + "ON DUPLICATE KEY UPDATE mt_calls = IFNULL(mt_calls, 0) + 1";
            // Unlike CreateConsentIVRJob, rows here are dated CURDATE() and only province 'gb' is
            // counted. An existing key raises mt_calls by one, with NULL counted as 0.
            try {
                DBHelper.getInstance().executeDml(query, conn);
            } catch (DatabaseException e) {
                logger.error("DatabaseException", e);
            }
            
        } catch (Exception ex) {
            logger.info("severe failure may day may day", ex);
        } finally {
            // Each close has its own try, so a failure closing conn still lets connV2A be closed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.error("conn cannot be closed", e);
                }
            }
            if (connV2A != null) {
                try {
                    connV2A.close();
                } catch (SQLException e) {
                    logger.error("connV2A cannot be closed", e);
                }
            }
        }
        
    }
	
	/**
	 * Runs on the outdialer connection. The list must exist before the job row, because the job
	 * stores the list's id.
	 */
	private void createGerneralAdvisoryGbSubJob(Connection connV2) {
        logger.info("\n\n-----------------------------------Advisory Job----------------------------------\n");
        try {
            String jobStartTime = null;
            String jobEndTime = null;
            
            Integer listId = createGeneralAdvisoryGbList(connV2);
            logger.debug(" ------list id : " + listId);
            // createGeneralAdvisoryGbList returns either a positive id or -100, so >= 0 passes the
            // same ids that > 0 would.
            if (listId >= 0) {
                
                /********************** create job ************************************/
                jobStartTime = ConfigurationLoader.getProperty("GB_ADVISORY_START_TIME");
                jobEndTime = ConfigurationLoader.getProperty("GB_ADVISORY_END_TIME");
                // DATE(NOW()) joined to a configured time such as 09:00:00 gives today at 09:00:00
                // for job_start_dt, and job_end_dt is built the same way.
                query = "INSERT INTO job ( "
                        + "title, opt, service_id, list_id, "
                        + "daily_start_time, daily_end_time, "
                        + "job_start_dt, job_end_dt, "
                        + "job_share, status, isComplete, "
                        + "max_ptr, last_ptr, "
                        + "created_by, created_dt "
                        + ") VALUES ("
                        + " ?,?,?,?, "
                        + " ?, ?, "
                        + "CONCAT(DATE(NOW()), ' ', ?), CONCAT(DATE(NOW()), ' ', ?), "
                        + "0, 0,b'0', "
                        + "0, 0, "
                        + "'SCHEDULAR', NOW()"
                        + ")";
                logger.debug(query);
                logger.debug("-----------conn : ");
                // Runs whatever the log level, so a non-numeric ADVISORY_GB_GENERAL_ID throws
                // here, before the insert, and lands in the generic catch.
                logger.debug("--------------- : " + ConfigurationLoader.getProperty("JOB_TITLE_ADVISORY_GB_GENERAL") + " : " + ConfigurationLoader.getProperty("OPERATOR") + " : " + Integer.parseInt(ConfigurationLoader.getProperty("ADVISORY_GB_GENERAL_ID").toString()));
                
                // Placeholders are bound as title, opt, service id, list id, the daily start and
                // end times, then the same two times for the dated bounds.
                Integer insertionCheckStatus =  DBHelper.getInstance().executeDml(query,
                        connV2,
                        new Object[]{    ConfigurationLoader.getProperty("JOB_TITLE_ADVISORY_GB_GENERAL"),
                                        ConfigurationLoader.getProperty("OPERATOR"),
                                        Integer.parseInt(ConfigurationLoader.getProperty("ADVISORY_GB_GENERAL_ID").toString()),
                                        listId,
                                        jobStartTime,
                                        jobEndTime,
                                        jobStartTime,
                                        jobEndTime
                        });
                                                
                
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
        } catch(Exception ex){
            logger.error("Exception -- : ", ex);
        }
    }
	
	/**
	 * Inserts a list row, creates list_<id>, copies the matching subscribers into it with retries,
	 * then stores their count. Returns the id, or -100 on any failure. Nothing here removes a list
	 * row already inserted when a later step fails.
	 */
	private int createGeneralAdvisoryGbList(Connection connV2){
        int latestId = -1;
        try{
            
            
            
            /*----------------- CREATE new "List" record -----------------*/
            query = "INSERT INTO list (id, total_record, created_dt) VALUES (NULL, ?, NOW())";
            // total_record starts at -100 and is overwritten only when the final count is above
            // zero. The first element of the returned list is used as the new id.
            List rows = DBHelper.getInstance().insert(query, connV2, new Object[]{-100});
            // The string round trip accepts any numeric type the helper returns.
            latestId = Long.valueOf("" + rows.get(0)).intValue();
            
            
            /*----------------- CREATE table for the new List -----------------*/
            if(latestId > 0){
                logger.info("query DONE : " + query);
                query = "CREATE TABLE list_" + latestId + " ( " + "id int(11) NOT NULL AUTO_INCREMENT, cellno varchar(15) DEFAULT NULL, "
                        + "PRIMARY KEY (id) "
                        + ")";
                
                // The insert below names no columns, so its eleven selected values fill these
                // eleven columns in order. Adding, removing or reordering a column here breaks
                // that insert.
                query = "CREATE TABLE list_" + latestId + " ( " + "id int(11) NOT NULL AUTO_INCREMENT, cellno varchar(15) DEFAULT NULL, "
                        + "lang varchar(10) DEFAULT NULL, "
                        + "sub_name varchar(255) DEFAULT NULL, "
                        + "srvc_id varchar(255) DEFAULT NULL, "
                        + "province varchar(255) DEFAULT NULL, "
                        + "district varchar(255) DEFAULT NULL, "
                        + "tehsil VARCHAR(30) DEFAULT NULL, "
                        + "lat DECIMAL(9, 6), "
                        + "lng DECIMAL(9, 6), "
                        + "sub_dt datetime DEFAULT NULL, "
                        + "PRIMARY KEY (id) "
                        + ")";
                
                
                DBHelper.getInstance().executeDml(query, connV2);
                
                /*----------------- INSERT record for New List -----------------*/
                query = "insert into list_" + latestId + " "
                        + "select null, substring(cellno, 2) as cellno, lang, "
                        + "sub_name, srvc_id, province, district, tehsil, lat, lng, last_sub_dt "
                        + "from subscriber_zalnevia where province = 'gb' AND IFNULL(district, 'unknown') != 'unknown' "
                        + "AND status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN ('100', '500')";
                logger.info("List_" + latestId + "Insert_Query : " + query);
                
                // retry the insert, waiting between failed attempts, until it succeeds or the attempt limit is passed
                boolean isInsertionNeedsToBeDone = true;
                int insertionAttemptCounter = 0;
                do{
                    try{
                        insertionAttemptCounter = insertionAttemptCounter + 1;
                        // On the 21st pass the flag is cleared but the insert still runs once; if
                        // it fails, the method returns -100, so there are at most 21 attempts and
                        // about 100 s of sleeping.
                        if(insertionAttemptCounter > 20){
                            logger.info("max_limit_of_re-attempts achieved");
                            isInsertionNeedsToBeDone = false;
                        }
                        logger.info("insertion attempt in List_" + latestId + " : " + insertionAttemptCounter);
                        
                        // Success clears the flag, which ends the loop after this pass.
                        DBHelper.getInstance().executeDml(query, connV2);
                        
                        isInsertionNeedsToBeDone = false;
                        logger.info("SUCCESS_insertion attempt in List_" + latestId + " : " + insertionAttemptCounter);
                    }catch(Exception ex){
                        logger.error("createGeneralAdvisoryGbList_insertion attempt in List_" + latestId + " error", ex);
                        if(!isInsertionNeedsToBeDone){
                            return -100;
                        }
                        Thread.sleep(5000);
                    }
                    
                }while(isInsertionNeedsToBeDone);
                
                /* --------- get total count of List  --------- */
                query = "select count(*) from list_" + latestId;
                Long listCount = null;
                
                // A result that is not a Long makes this cast throw, and the method returns -100
                // although the table is already filled.
                listCount = (Long) DBHelper.getInstance().singleResult(query, connV2);
                
                if(listCount != null){
                    // An empty list keeps total_record at -100, yet its id is still returned, so
                    // the caller creates a job for it.
                    if(listCount > 0){
                        
                        /* -------- update total_record in "list" -------- */
                        query = "update list set total_record = ? where id = ?";
                        // Integer.valueOf(listCount.toString()) throws for counts above
                        // Integer.MAX_VALUE, which ends in the generic catch and a return of -100.
                        DBHelper.getInstance().executeDml(query, connV2, new Object[]{Integer.valueOf(listCount.toString()), latestId});
                        
                        
                    }else{
                        logger.info("listCount_size_is_less_than_zero");
                    }
                    
                }else{
                    logger.info("listCount_NULL");
                }
                
                
            }else{
                logger.warn("createAutoWeatherList() - :  in table 'list' 'list_" + latestId + " record not entered");
                return -100;
            }
            
            
        }catch(DatabaseException ex) {
            logger.error("DatabaseException -- createAutoWeatherList() -- : ", ex);
            return -100;
        } catch(Exception ex){
            logger.error("Exception -- createAutoWeatherList() -- : ", ex);
            return -100;
        }
        
        return latestId;
    }
	
	
	
	

}
