/*
 * Receives MO messages from the CPA client and hands each one to SmsSubReceiver along with a date
 * seven days ahead, which that class uses as the action date in SipLogger entries. The string
 * constants are the action and response codes sent with those entries.
 */
package com.zalnevia.cpa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaclient.mo.MoHandler;
import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

public class SmsReceiver implements MoHandler{
	private static Logger logger=Logger.getLogger(SmsReceiver.class);

	public static String SIP_ACTION_SUBSCRIPTION  		= "1";
	public static String SIP_ACTION_UNSUBSCRIPTION 		= "2";
	public static String SIP_ACTION_AUTO_RENEWAL		= "3";
	
	public static String SIP_RESPONSE_SUCCESS 			= "1";
	public static String SIP_RESPONSE_ALREADY_DONE		= "2";
	
	public static String CPA_RESPONSE_SUCCESS 			= "1";
	public static String CPA_RESPONSE_FAILURE 			= "2";

	/**
	 * Method for processing MoRequests
	 * @param cpaMessage
	 */
	public void processMoRequest(CpaMessage cpaMessage)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The calendar is the current time plus 7 days; a message received on the 3rd yields the
		// 10th.
		cal.add(Calendar.DATE, 7);
		Connection conn	  = null;	
		String cellno = "0";
		try
		{
			logger.info("In processMoRequest ");
			SmsSubReceiver smsReceiver = new SmsSubReceiver();
			smsReceiver.processSubMoRequest(cpaMessage,cal);
		}
		catch ( Exception e )
		{
			// Any exception from processing is logged and swallowed, so the CPA client never sees
			// a failure.
			logger.error("Exception in processMoRequest ", e);
		}
		finally
		{
			if ( conn != null ) {
				try {
					conn.close();
				} catch ( SQLException e ) {
					logger.error(cellno + " SQLException conn cannot be closed: ", e);
				}
			}
		}
	}
}
