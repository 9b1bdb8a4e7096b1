/*
 * Sends one SMS per subscriber in a slice of a shared list, then records the slice as sent in one
 * UPDATE. run() opens its own connection through DBConnectionManager and calls SMSHelper for each
 * entry of the slice. It closes the connection in finally, whether or not the update succeeds. A
 * failed send is logged for that subscriber and does not stop the loop.
 */
package com.zalnevia.execute;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.SMSHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends one SMS text to the subscribers at indexes startIndex (inclusive) to endIndex (exclusive)
 * of a list shared with other threads, then marks the rows of the matching send_sms id range that
 * its job picked up (status 0) with status 100.
 */
public class SendNewsSmsToSubscribersThread implements Runnable {
	private static Logger logger = Logger.getLogger(SendNewsSmsToSubscribersThread.class);
	private String dBurl = null;
	private String dBuser = null;
	private String dBpassword = null;
	private String smsUrl = null;
	private String from = null;
	private String smsc = null;
	private Integer startIndex = null;
	private Integer endIndex = null;
	private List<Map<String, Object>> subscribers = null;
	private String smsText = null;
	
	public SendNewsSmsToSubscribersThread(String dBurl, String dBuser, String dBpassword, String smsUrl, 
			String from, String smsc, List<Map<String, Object>> subscribers, String smsText,
			Integer startIndex, Integer endIndex){
		this.dBurl = dBurl;
		this.dBuser = dBuser;
		this.dBpassword = dBpassword;
		this.smsUrl = smsUrl;
		this.from = from;
		this.smsc = smsc;
		this.subscribers = subscribers;
		this.smsText = smsText;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		
	}

	@Override
	public void run() {
		
        Connection conn = null;
        
        try {
    		conn = DBConnectionManager.getInstance().getConnection(dBurl, dBuser, dBpassword);
			
			Integer latestId = 0;
			String cellno = "";
			Integer id;
			// Read before the loop, so a startIndex at or past the list size throws
			// IndexOutOfBoundsException. Neither catch handles it, so it leaves run() after the
			// finally closes the connection.
			Integer startId = (Integer) subscribers.get(startIndex).get("id");
		    Integer endIndexId = -100;
		    String query = "";
			
			
			/* ---------- for loop to send sms ------------------------------- */
			for(int i = startIndex; i < endIndex; i++){
				Map<String, Object> subscriber = subscribers.get(i);
				
				try{
					id = (Integer) subscriber.get("id");
					cellno = (String) subscriber.get("cellno");
					
					// Set before sending, so a failed send still widens the range: with slice ids
					// 11 to 15 and the send for 15 failing, the update still covers 11 to 15. The
					// range is right only when the slice's ids ascend.
					latestId = id;
					SMSHelper.sendSMS(smsUrl, SMSHelper.formatCellNumber(cellno), from, smsc, smsText);
				}catch(Exception ex){
					logger.error("Exception__inside_for___sendSMStosubscibers()___" + subscriber.get("cellno") + " -- : ", ex);
				}
			}
			
			/* ---------- mark the sent id range in send_sms ------------------------------- */
			query = "update send_sms set status = 100, send_dt = NOW()  WHERE (id >="+ startId +") AND (id <="+ latestId +") AND status = 0";
			// With an empty slice latestId stays 0, so the update's range becomes id >= startId
			// AND id <= 0.
			logger.info(":::::::::::" + query + ":::::::::::\n\n\n" + conn);
			DBHelper.getInstance().executeDml(query, conn);
			
        } catch (SQLException e) {
            logger.error("SQLException", e);
        } catch (DatabaseException e) {
            logger.error("DatabaseException", e);
        }finally {
            if (conn != null) {
                try {
					conn.close();
				} catch (SQLException e) {
					logger.error("SQLException", e);
				}
            }
        }
		
	}

}
