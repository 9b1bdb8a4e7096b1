/*
 * Receives the callback for a sent message, together with the HashMap of parameters that was
 * attached when the message was sent, and acts only when that map's serviceId equals the
 * configured renewal id. In that case, the response is stored on the charging_request_renewal row
 * matched by requestid. A success response of "1" then extends the subscriber's expiry by seven
 * days and records an auto-renewal SIP entry.
 */
package com.zalnevia.cpa;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaclient.mt.MtCallbackHandler;

public class SubscriptionRequestHandler implements MtCallbackHandler
{
    private Logger logger = Logger.getLogger(SubscriptionRequestHandler.class);

    public String SIP_ACTION_SUBSCRIPTION = "1";
    public String SIP_ACTION_UNSUBSCRIPTION = "2";
    public String SIP_ACTION_AUTO_RENEWAL = "3";

    public String SIP_RESPONSE_SUCCESS = "1";
    public String SIP_RESPONSE_ALREADY_DONE = "2";

    public String CPA_RESPONSE_SUCCESS = "1";
    public String CPA_RESPONSE_FAILURE = "2";


/**
 * The callback framework is told to supply the parameter object as a HashMap, which
 * processCallbackRequest then casts.
 */
public String getParameterClassName()
    {
	// callback parameters are passed as a HashMap
	return "java.util.HashMap";
    }

    public void processCallbackRequest(String response, Object parameter)
    {
	try
	{
	 logger.info("Got DLR  Response:" + response);

	 int serviceId = 0;
	 int SUB_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("SUB_SERVICE_ID"));
	 int UNSUB_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("UNSUB_SERVICE_ID"));
	 int RENEW_SERVICE_ID = Integer.valueOf(ConfigurationLoader.getProperty("RENEW_SERVICE_ID"));
	
	    
	    // Get hashMaps from Object Parameters
		HashMap<String, String> callbackParameter = (HashMap<String, String>) parameter;

		// Print out the parameters  and values in a hashMap
		for (Map.Entry<String, String> entry : callbackParameter.entrySet())
			logger.info(" " + entry.getKey() + ":"
					+ entry.getValue());

			
	    String correlationId = callbackParameter.get("cId");
	    // A missing serviceId or requestid entry makes valueOf throw, and the catch below only
	    // logs it.
	    serviceId = Integer.valueOf(callbackParameter.get("serviceId"));
	    long requestId = Long.valueOf(callbackParameter.get("requestid"));
	    String msisdn = callbackParameter.get("msisdn");
	    String from = callbackParameter.get("from");
	   
	    // The SIP record time is now plus seven days, matching the seven-day interval written to
	    // expiry_date.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(new java.util.Date());
	    cal.add(Calendar.DATE, 7);
	    Connection conn = DBConnectionManager.getInstance().getConnection();

	 
		// For every other service id, the method only logs the parameters and the fetched
		// connection goes unused.
		if (serviceId == RENEW_SERVICE_ID)
		{
		 logger.info("Received DLR for RequestID:" + requestId + "MSISDN: "
			+ msisdn + "Response: " + response + "ServiceID" + serviceId);
		 DBHelper
				.getInstance()
				.executeDml(
					"update charging_request_renewal set response_dt=now(),response=? where requestId=?",
					conn, response, requestId);

		 // NOW UPDATE SUCCESS RECORD IN SUBSCRIBER_TABLE
		 if (response.equals(CPA_RESPONSE_SUCCESS))
		 {
		    // The cellno is derived as in the SMS receiver: "0" replaces the first two msisdn
		    // characters, so "99123" becomes "0123". is_free_trial is cleared on success.
		    DBHelper.getInstance().executeDml(
			    "update subscriber set expiry_date=date_add(now(),"
				    + " interval 7 day),last_billed_date=now(),response=?,is_free_trial=false where cellno=?",
			    conn, response, "0" + msisdn.substring(2));
		    CPAMain.getInstance().getSipLogger().log(serviceId, msisdn,
			    SIP_ACTION_AUTO_RENEWAL, cal.getTime(),
			    SIP_RESPONSE_SUCCESS);
		 }

	    }
	} catch (Exception e)
	{
	    logger.error("Exception in processCallbackRequest ", e);
	    e.printStackTrace();
	}
    }


}
