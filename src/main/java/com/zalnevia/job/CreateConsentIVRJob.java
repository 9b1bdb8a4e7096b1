/*
 * Builds a call list of subscribers whose has_consented is NULL or negative, inserts an outdialer
 * job row for it, then bumps daily usage stats. Quartz calls execute(), which hands the context
 * and a fresh instance to SchedulerClass. createValidatedAdvisoryJob opens the slave connection
 * and passes it to createAdvisoryJob. That method opens the outdialer connection, runs
 * createAdvisorySubJob on it, then inserts stats on the slave connection. createAdvisorySubJob
 * gets a list id from createAutoWeatherList and inserts a job row only when that id is positive.
 * Each method logs its own exceptions instead of throwing, and all of them share the static query
 * field.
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

public class CreateConsentIVRJob implements Job {
	private static Logger logger = Logger.getLogger(CreateConsentIVRJob.class);
	/**
	 * Static, so one string is shared by every instance. Each method assigns it right before
	 * running it, and the list method rewrites it several times in sequence.
	 */
	private static String query = null;
	
	private static Boolean isExecuting = false;
	
	/**
	 * Builds a new instance rather than passing this. Any exception from SchedulerClass is logged
	 * here, not rethrown to Quartz.
	 */
	public void execute(JobExecutionContext context){

	    CreateConsentIVRJob job = null;
	    
	    try {
			job = new CreateConsentIVRJob();
			SchedulerClass scheduler = new SchedulerClass(context, job);
			logger.info(scheduler.getClass().getName());
		} catch (Exception ex) {
			logger.error("execute() : ", ex);
		}
	}
	  
	  /**
	   * The slave connection opened here is closed only after createAdvisoryJob returns, because
	   * the usage stats insert runs on it.
	   */
	  public void createValidatedAdvisoryJob(){
		  logger.info("createValidatedAdvisoryJob_isExecuting_false_execution_started");
		  Connection conn = null;
	       try {
	            logger.info("createValidatedAdvisoryJob_getting_obd_validator_record");
	            
        		String dbUrl = ConfigurationLoader.getProperty("slave.db.url");
        		String dbUser = ConfigurationLoader.getProperty("slave.db.user");
        		String dbPassword = ConfigurationLoader.getProperty("slave.db.password");
        		conn = DBConnectionManager.getInstance().getConnection(dbUrl, dbUser, dbPassword);
		          
		          
		          /* -----------------------------------------------------------------------------------
				      * ---------------------------- Advisory JOB -----------------------------
				      * -----------------------------------------------------------------------------------*/
		          
		            
        		    createAdvisoryJob(conn);
         
		          
	        } catch (Exception e) {
	            isExecuting = false;
	            logger.error("Exception -- inside createValidatedAdvisoryJob() -- : ", e);
	          
	        }finally{
	            if (conn != null) {
	                try {
	                    conn.close();
	                } catch (SQLException e) {
	                    logger.error("SQLException -- inside finally conn.close() -- : ", e);
	                }
	            }
	        }
	  }
	  /**
	   * conn belongs to the caller and is not closed here, while connV2A is both opened and closed
	   * here. Job creation runs first on the outdialer database, then the stats insert runs on
	   * conn.
	   */
	  public void createAdvisoryJob(Connection conn){
	        logger.info(" ------- starting job A ------- ");
	        
	        String v2AUrl = null;
	        String V2Auser = null;
	        String V2Apassword = null;
	        
	        Connection connV2A = null;

	        try {
	            
	            /* --connection to the outdialer database--*/

	            v2AUrl = ConfigurationLoader.getProperty("outdialer.db.url");
	            V2Auser = ConfigurationLoader.getProperty("outdialer.db.user");
	            V2Apassword = ConfigurationLoader.getProperty("outdialer.db.password");
	            
	            // Inner try so that a failed outdialer connection is logged and ends the run before
	            // the usage stats insert; a failed job creation is logged and the insert still runs.
	            try {
	                connV2A = DBConnectionManager.getInstance().getConnection(v2AUrl, V2Auser, V2Apassword);
	                createAdvisorySubJob(connV2A);
	            } catch (SQLException e) {
	                logger.error("SQLException", e);
	                return;
	            } catch (DatabaseException e) {
	                logger.error("SQLException", e);
	                return;
	            }

	            /*** insert subscriber daily usage stats ***/
	            query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province) "
	                    + "select cellno, now(), last_sub_dt, 0, 1, 0, 0, 0, province from subscriber where IFNULL(district, 'unknown') != 'unknown' "
	                    + "AND status > 0 AND bc_mode IN ('VOICE', 'BOTH') AND alert_type IN (100, 500) ON DUPLICATE KEY UPDATE mt_calls = "
	                    + "IFNULL(mt_calls, 0) + 1";
	            // Each subscriber that passes the filters gets a row dated now() with mt_calls 1.
	            // Where the insert hits an existing primary or unique key, mt_calls is raised by
	            // one instead, with NULL counted as 0. A failure is logged and not retried.
	            try {
	                DBHelper.getInstance().executeDml(query, conn);
	            } catch (DatabaseException e) {
	                logger.error("DatabaseException", e);
	            }

	        }catch(Exception ex){
	            logger.info("seviour failure may day may day", ex);
	        } finally {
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
	     * Runs on the outdialer connection. It creates and fills the list first, because the job
	     * row needs the list's id, and it logs rather than throws any failure.
	     */
	    public void createAdvisorySubJob(Connection connV2) {
	        logger.info("\n\n-----------------------------------Advisory Job----------------------------------\n");
	        try {
	            String jobStartTime = null;
				String jobEndTime = null;
	           

	            Integer listId = createAutoWeatherList(connV2);
	            logger.debug(" ------list id : " + listId);
	            // createAutoWeatherList returns either a positive id or -100, so this check lets
	            // through only lists it actually created.
	            if (listId > 0) {
	                
	            	/********************** create job ************************************/
	                jobStartTime = ConfigurationLoader.getProperty("CONSENT_JOB_START_TIME");
	                jobEndTime = ConfigurationLoader.getProperty("CONSENT_JOB_END_TIME");
	                // Each configured time is bound twice: once as the daily window, and once
	                // joined to today's date as the job's start and end. A time of 09:00:00 gives
	                // a job_start_dt of today at 09:00:00.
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
	                        + "CONCAT(CURDATE(), ' ', ?), CONCAT(CURDATE(), ' ', ?), "
	                        + "0, 0, b'0', "
	                        + "0, 0, "
	                        + "'SCHEDULAR', NOW()"
	                        + ")";
	                logger.debug(query);
	                // The concatenation runs whatever the log level. A non-numeric
	                // SERVICE_ID_CONSENT therefore throws NumberFormatException here, before the
	                // insert, and ends in the generic catch.
	                logger.debug("--------------- : " + ConfigurationLoader.getProperty("JOB_TITLE_CONSENT") + " : " + ConfigurationLoader.getProperty("OPERATOR") + " : " + Integer.parseInt(ConfigurationLoader.getProperty("SERVICE_ID_CONSENT").toString()));
	                
	                // The eight values follow the placeholder order: title, opt, service_id,
	                // list_id, the two daily times, then the same two times again for the CONCAT
	                // dates.
	                Integer insertionCheckStatus =  DBHelper.getInstance().executeDml(query,
	                        connV2,
	                        new Object[]{    ConfigurationLoader.getProperty("JOB_TITLE_CONSENT"),
	                                        ConfigurationLoader.getProperty("OPERATOR"),
	                                        Integer.parseInt(ConfigurationLoader.getProperty("SERVICE_ID_CONSENT").toString()),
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
     * Creates a numbered list row and a table of its own on connV2, copies the matching
     * subscribers into that table and records their count. Returns the new id on success and -100
     * on any failure, including a failure after the list row was already inserted.
     */
    private Integer createAutoWeatherList(Connection connV2){
        Integer latestId = -1;
        
        try{
            // Appended verbatim after the WHERE condition below, so it must be SQL that continues
            // that condition, such as a clause starting with AND.
            String consentCityCheck = ConfigurationLoader.getProperty("CONSENT_OBD_CITY_CHECK");
           
            /*----------------- CREATE new "List" record -----------------*/
        	query = "INSERT INTO list (id, total_record, created_dt) VALUES (null, ?, NOW())";
            // total_record starts at -100 and is replaced by the real count further down, but only
            // when that count is above zero. The first element of the returned list is taken as
            // the new row's id.
            List rows = DBHelper.getInstance().insert(query, connV2, new Object[]{-100});
            // Going through a string accepts whatever numeric type the helper returns. A value
            // that is not a whole number throws, and the method returns -100.
            latestId = Long.valueOf("" + rows.get(0)).intValue();
            
            
            /*----------------- CREATE table for the new List -----------------*/
            if(latestId > 0){
                logger.info("query DONE : " + query);
                // The table name comes from the list id, so id 42 gives list_42; this is why the
                // list row must be inserted first.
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
                query = "insert into list_" + latestId + " (cellno, lang, sub_name, srvc_id, province, district, tehsil, "
                        + "lat, lng, sub_dt) "
                        + " select "
                        + "substring(cellno, 2) as cellno, lang, sub_name, srvc_id,  "
                        + "province, district, tehsil, lat, lng, "
                        + "last_sub_dt from subscriber_zalnevia "
                        + "where IFNULL(has_consented, -100) < 0 " + consentCityCheck;
                logger.info("List_" + latestId + ", Insert_Query : " + query);
                
                DBHelper.getInstance().executeDml(query, connV2);
                
                /* --------- get total count of List  --------- */
                query = "select count(*) from list_" + latestId;
                Long listCount = null;

                // A result that is not a Long makes this cast throw, and the method then returns
                // -100 even though the table was already filled.
                listCount = (Long) DBHelper.getInstance().singleResult(query, connV2);

                if(listCount != null){
                    // With zero rows, total_record keeps its -100 and the method still returns the
                    // id, so the caller creates a job for an empty list.
                    if(listCount > 0){
                    	
                        /* -------- update total_record in "list" -------- */
                        query = "update list set total_record = ? where id = ?";
                        // Integer.valueOf(listCount.toString()) throws for counts above
                        // Integer.MAX_VALUE, and the generic catch turns that into -100.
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
