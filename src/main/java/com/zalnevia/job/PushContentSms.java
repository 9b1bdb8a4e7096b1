/*
 * Turns queued news items into outgoing SMS for a Quartz schedule in two stages.
 * createNewsSendSmsQuery takes the oldest unsent sms_push_news item, rebuilds a work table of
 * matching punjab subscribers, and queues one send_sms row per subscriber with status -100, dated
 * now. pushNewsSmsContent takes a batch of today's -100 rows for one item, sets them to status 0,
 * and splits the batch over SendNewsSmsToSubscribersThread workers. It does this only when no
 * other run holds the static flag and the Kannel store is below its limit. A batch is found only
 * if it was queued on the same calendar day, because every push query filters on date(dt) =
 * curdate().
 */
package com.zalnevia.job;

import com.SCTServer.Scheduler.SchedulerClass;
import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.KannelStatusChecker;
import com.zalnevia.execute.SendNewsSmsToSubscribersThread;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PushContentSms implements Job 

{
	private static Logger  logger 		 = Logger.getLogger(PushContentSms.class);
	/**
	 * Shared by every instance and overwritten by pushNewsSmsContent and getSubscribersList, which
	 * the running flag keeps to one run at a time; createNewsSendSmsQuery, which can run beside
	 * them, and pushNewsSmsContent's status update declare a local query that hides it.
	 */
	private static String  query 		 = null;
	/**
	 * Static, so a single flag covers every instance the scheduler creates; pushNewsSmsContent
	 * sets it with compareAndSet and clears it on each exit path, including finally.
	 */
	private static final AtomicBoolean ispushNewsSmsContentInstanceRunning = new AtomicBoolean(false);

	public void execute (JobExecutionContext context) throws JobExecutionException 
	{
		Object ob = null;
		
		try{
				ob = new PushContentSms();
				// Builds a fresh instance and hands it with the Quartz context to SchedulerClass;
				// execute itself calls neither createNewsSendSmsQuery nor pushNewsSmsContent.
				SchedulerClass schedulerClass = new SchedulerClass(context,ob);
				logger.info(schedulerClass.getClass().getName());
		}catch(Exception ex){
			logger.error("execute() : ", ex);
		}
		
	}
	

	/* This function is to prepare send sms database
	 * 
	 */
	public void createNewsSendSmsQuery()
	{
		Connection conn = null;
		
		try
		{

			String url 				= ConfigurationLoader.getProperty("slave.db.url");
			String user 			= ConfigurationLoader.getProperty("slave.db.user");
			String password 		= ConfigurationLoader.getProperty("slave.db.password");
			
			conn = DBConnectionManager.getInstance().getConnection (url, user, password);
			
			// is_sent <= 0 means not yet queued, and ordering by dt_created picks the oldest such
			// item, so one item is queued per call.
			String query = "select id from sms_push_news where is_sent <=0 order by dt_created limit 1";
			Integer newsSmsId 		= null;
			newsSmsId = (Integer)DBHelper.getInstance().singleResult(query,conn);
			
			// A null or negative id skips all work and only writes the error log.
			if(newsSmsId!=null && newsSmsId >= 0){
				
				//droping temp table
				
				query = "Drop TABLE IF EXISTS service_usage_stats_tmp_archive_punjab";
				logger.info(query);
				// Dropping and recreating the work table empties it, so it holds only the
				// subscribers selected by this call.
				DBHelper.getInstance().executeDml(query,conn);
				
				//creating table
				
				query = "CREATE TABLE service_usage_stats_tmp_archive_punjab ("+
						"cellno VARCHAR(14) NOT NULL, "+
						"sub_dt datetime DEFAULT NULL, "+
						"PRIMARY KEY (cellno)"+
					 ") ENGINE=InnoDB";
				
				logger.info(query);
				// cellno is the primary key, so a cellno appearing twice in subscriber makes the
				// next insert fail and the call ends in the catch.
				DBHelper.getInstance().executeDml(query,conn);
				
				//inserting into db
				
				query = "insert into service_usage_stats_tmp_archive_punjab " +
						"select cellno, last_sub_dt from subscriber " +
						"where province = 'punjab' AND status > 0 AND bc_mode IN ('SMS', 'BOTH') AND alert_type IN (200, 500)";
				
				logger.info(query);
				// Keeps only active punjab subscribers (status > 0) who take SMS broadcasts
				// (bc_mode SMS or BOTH) with alert_type 200 or 500.
				DBHelper.getInstance().executeDml(query,conn);
				
				// From here on the statements are committed together at the end: if one fails, the
				// connection closes uncommitted and none of them is kept.
				conn.setAutoCommit(false);

				//inserting into send_sms
				query = "insert into send_sms (cellno, type, dt, status, news_sms_id) " +
						"select concat('92', substring(cellno,2)) as cellno, "+ConfigurationLoader.getProperty("SERVICE_ID_NEWS")+" , NOW(), -100, "+newsSmsId+" " +
						"from service_usage_stats_tmp_archive_punjab";
				
				logger.info(query);
				// substring(cellno,2) drops the first character and '92' is prefixed, so a stored
				// "0123" becomes "92123". Status -100 is the pending state that pushNewsSmsContent
				// and getSubscribersList search for.
				DBHelper.getInstance().executeDml(query,conn);

				//updating daily usage stats of subscribers
				query = "insert into sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, mt_calls, mo_sms, mt_sms, mo_ussd, province)" +
					" select cellno, curdate(), sub_dt, 0, 0, 0, 1, 0, 'punjab' from service_usage_stats_tmp_archive_punjab" +
					" ON DUPLICATE KEY UPDATE mt_sms = IFNULL(mt_sms, 0) + 1";

				logger.info(query);
				// Adds one to mt_sms for each queued subscriber; a new row starts mt_sms at 1,
				// while an existing row for the same key gets +1, with a null count treated as 0.
				DBHelper.getInstance().executeDml(query,conn);
				
				// Runs only if every statement above succeeded; otherwise is_sent stays unchanged,
				// the send_sms and stats rows are not kept, and the item is picked again on the
				// next run.
				query = "update sms_push_news set is_sent = 100 where id = ?";
				
				logger.info(query+"["+newsSmsId+"]");
				DBHelper.getInstance().executeDml(query,conn,newsSmsId);
				conn.commit();
			}else
				logger.error("news_sms_id_is_smaller_than_zero");
		}
		
		catch(DatabaseException ex){
			logger.error("DatabaseException -- sendTestSms() -- : ", ex);
		}
		catch(Exception ex){
			logger.error("Exception -- sendTestSms() -- : ", ex);
		}finally{
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error("inside finally close conn error");
			}
		}
	}
	
	public void pushNewsSmsContent(){
		
		long startTime = System.nanoTime();
		long endTime = 0;
		double time = 0;
		logger.info("sendSMStosubscibers_level_1");

		// Only the caller that flips the flag from false to true proceeds; a concurrent caller
		// logs and returns at once.
		if(ispushNewsSmsContentInstanceRunning.compareAndSet(false, true))
		{
			logger.info("sendSMStosubscibers_level_2");
			Connection conn = null;
			
			try
			{
				logger.info("**declaring KannelStatusChecker**");
				KannelStatusChecker kannelStatusChecker = new KannelStatusChecker();
				logger.info("**getting storeSize**");
				Double storeSize = kannelStatusChecker.getStoreSize();
				logger.info("**storeSize : "+storeSize);
				// A missing or non-numeric KANNEL_MAX_STORE_SIZE throws here and the run ends in
				// the generic catch.
				Double maxStoreSize = Double.parseDouble(ConfigurationLoader.getProperty("KANNEL_MAX_STORE_SIZE"));
				
				logger.info("store size : "+storeSize+" / maxStoreSize : "+maxStoreSize);
				
				// The code treats -100.0 from getStoreSize as a failed read and skips the run
				// rather than comparing it to the limit.
				if(storeSize.equals(-100.0)){
					logger.warn("store size cannot be fetched error");
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				}
				// A full store postpones the whole run; nothing is marked, so the same pending
				// rows are found next time.
				if(storeSize>=maxStoreSize){
					logger.warn("store size is greater than maxStoreSize : "+storeSize+" / "+maxStoreSize);
					ispushNewsSmsContentInstanceRunning.set(false);
					return;
				}
				
				logger.info("sendSMStosubscibers_level_3");
				
				String dBurl 			= ConfigurationLoader.getProperty("slave.db.url");
				String dBuser 			= ConfigurationLoader.getProperty("slave.db.user");
				String dBpassword 		= ConfigurationLoader.getProperty("slave.db.password");				
				conn = DBConnectionManager.getInstance().getConnection (dBurl, dBuser, dBpassword);
				
		        // Picks the news item of the lowest-id pending row of today, so items are sent in
		        // the order they were queued.
		        query = "SELECT news_sms_id FROM send_sms WHERE status = -100 and type = "
		                + ConfigurationLoader.getProperty("SERVICE_ID_NEWS")
		                + " and date(dt) = curdate() order by id limit 1 ";
				Integer newsSmsId 		= null;				
				newsSmsId 				= (Integer)DBHelper.getInstance().singleResult(query, conn);
				
				endTime = System.nanoTime();
				// Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns logs as
				// 2.5; startTime is moved forward so each log shows only its own step.
				time = (double)(endTime-startTime)/1000000;
				startTime = endTime;
				
				logger.info("get news Id from send sms********Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+time+" ********");
				
				if(newsSmsId!=null && newsSmsId >= 0)
				{
					query = "select sms_text from sms_push_news where id = ?";
					String smsText = null;
					smsText = (String)DBHelper.getInstance().singleResult(query,conn,newsSmsId);
					endTime = System.nanoTime();
					time = (double)(endTime-startTime)/1000000;
					startTime = endTime;

					logger.info("get news text from sms_push_news********Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+time+" ********");
					
					// The stored text is URL-encoded and is decoded before sending, so "%20" or
					// "+" becomes a space.
					smsText = URLDecoder.decode(smsText,"UTF-8");
					
					logger.info("pushNewsSmsContent()  -- id : "+newsSmsId+" sms_text : "+smsText);
					
					List<Map<String, Object>> subscribers = null;
					subscribers = getSubscribersList(conn, newsSmsId);
					
					endTime = System.nanoTime();
					time = (double)(endTime-startTime)/1000000;
					startTime = endTime;


					logger.info("getSubscribersList********Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+time+" ********");
					
					// getSubscribersList returns null both when no rows match and on a
					// DatabaseException, so both cases end the run here without marking anything.
					if (subscribers == null){
						logger.info("pushNewsSmsContent()  -- subscriber not found");
						ispushNewsSmsContentInstanceRunning.set(false);
						conn.close();
						return;
					}else		
					{
						String smsUrl = ConfigurationLoader.getProperty("SMS_URL");
						String from   = ConfigurationLoader.getProperty("SHORTCODE");
						String smsc   = ConfigurationLoader.getProperty("SEND_SMSC");
						
						// Example: 2500 subscribers with 1000 per thread gives 3 threads over
						// 0–1000, 1000–2000 and 2000–2500. An exact multiple such as 2000 gives 2
						// threads.
						Integer totalSubscribersInSingleThread = Integer.parseInt(ConfigurationLoader.getProperty("MAX_SUBSCRIBERS_IN_ONE_THREAD"));
						Integer startIndex = 0;
						Integer endIndex = 0;
						// A per-thread setting of 0 throws on this division and the run ends in
						// the catch before any row is marked.
						Integer totalThreads = (subscribers.size())/totalSubscribersInSingleThread;
						Integer totalSubscribers = subscribers.size();
						if (totalSubscribers <= totalSubscribersInSingleThread){
							totalThreads = 1;
							endIndex = totalSubscribers;
						}
						else{
							totalThreads = (totalSubscribers + totalSubscribersInSingleThread - 1)/totalSubscribersInSingleThread;
							endIndex = totalSubscribersInSingleThread;
						}
						
						// Runs before any thread starts, so the next run does not fetch this batch
						// again. Of the send_sms rows whose id lies between the first and last
						// fetched ids, it covers only those getSubscribersList fetches: today's
						// pending rows of this news item.
						String query = "update send_sms set status = 0 WHERE (id >="+subscribers.get(0).get("id").toString()+") AND (id <="+subscribers.get(subscribers.size()-1).get("id").toString()+")"
								+ " AND status = -100 AND type = ? AND news_sms_id = ? AND date(dt) = curdate()";
						DBHelper.getInstance().executeDml(query,conn,ConfigurationLoader.getProperty("SERVICE_ID_NEWS"),newsSmsId);
	
						for (int i=1;i<=totalThreads;i++){
	
							// Each thread gets the shared list and its own half-open range
							// [startIndex, endIndex), plus the DB settings instead of this
							// method's connection, which finally closes right after the threads
							// start.
							new Thread(new SendNewsSmsToSubscribersThread(dBurl, dBuser, dBpassword, smsUrl, from, smsc, subscribers, smsText, startIndex, endIndex)).start();
							startIndex = endIndex;
							// Moves the end forward one thread's share, clamped to the list size;
							// for 2500 and 1000 the ranges go [0,1000), [1000,2000), then 3000 is
							// clamped to 2500 for [2000,2500).
							if(endIndex+totalSubscribersInSingleThread<totalSubscribers)
								endIndex = endIndex + totalSubscribersInSingleThread;
							else
								endIndex = totalSubscribers;
	
						}
						
						endTime = System.nanoTime();
						time = (double)(endTime-startTime)/1000000;
						startTime = endTime;		
						
						logger.info("send sms to all********Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+time+" ********");
						
					}
				}else{
					logger.error("news_sms_id_is_smaller_than_zero");
				}
			}
			catch(DatabaseException ex){
				logger.error("DatabaseException -- pushNewsSmsContent() -- : ", ex);
			}
			catch(UnsupportedEncodingException ex){
				logger.error("UnsupportedEncodingException -- pushNewsSmsContent() -- : ", ex);
			}
			catch(Exception ex){
				logger.error("Exception -- pushNewsSmsContent() -- : ", ex);
			}finally{
				// The flag is cleared once the threads are started, not when they finish, so the
				// next run can start while sending continues; it skips these rows because they are
				// no longer status -100.
				ispushNewsSmsContentInstanceRunning.set(false);
				try {
					logger.info("***********connection close in finally***********");
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					logger.error("SQLException_in_finally",e);
				}
			}
			endTime = System.nanoTime();
			time = (double)(endTime-startTime)/1000000;
			startTime = endTime;

			logger.info("last end********Alpha_thread_id :"+Thread.currentThread().getId()+"    time:"+time+" ********");
		}else{
			logger.info("pushNewsSmsContent_ispushNewsSmsContentInstanceRunning_true_already_running");
		}
	}
	
	/* This function is to get list of subscribers within range
	 * 
	 */
	private List<Map<String, Object>> getSubscribersList(Connection conn, Integer newsSmsId)
	{
		List<Map<String, Object>> subscribers = null;
		
		try
		{
			// TOTAL_SMS_IN_ONE_GO caps how many rows one run hands out, all of them queued for
			// the news item whose text the run sends.
			query = "SELECT id, cellno FROM send_sms WHERE status = -100 and type = "
	                + ConfigurationLoader.getProperty("SERVICE_ID_NEWS")
	                + " and news_sms_id = ? and date(dt) = curdate() order by id limit "+ConfigurationLoader.getProperty("TOTAL_SMS_IN_ONE_GO");
			// Ordering by id makes the first and last entries the lowest and highest ids, which
			// the status update in pushNewsSmsContent uses as its range bounds.
			subscribers = DBHelper.getInstance().query(query,conn,newsSmsId);

			// An empty result is turned into null, so callers check only for null; other
			// exceptions are not caught here and reach the caller's catch.
			if(subscribers.size()>0){
				logger.info("getSubscribersList() - :  total subscribers : "+subscribers.size());
				return subscribers;
			}
			logger.error("getSubscribersList() - :  subscribers not found, can't create job");
			return null;
		}
		catch(com.agiserver.helper.DatabaseException ex){
			logger.error("DatabaseException -- getSubscribersList() -- : ", ex);
			return null;
		}
	}
}
