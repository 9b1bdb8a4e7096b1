/*
 * Wires up the CPA client at startup and sends charging MT messages through it. init registers an
 * SmsReceiver as the global MO handler and a SubscriptionRequestHandler as the global MT callback
 * handler, then builds the shared SipLogger and MtSender that other classes reach through
 * getInstance(). init must run first, or the getters return null. sendMTCharging records a
 * charging request in the database, then sends an empty-text MT that carries the request id and
 * msisdn as callback parameters.
 */
package com.zalnevia.cpa;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

import uk.co.planetbeyond.cpaclient.domain.RequestListener;
import uk.co.planetbeyond.cpaclient.mo.MoRegistrar;
import uk.co.planetbeyond.cpaclient.mt.MtCallbackRegistrar;
import uk.co.planetbeyond.cpaclient.mt.MtSender;
import uk.co.planetbeyond.cpaclient.sip.SipLogger;

/**
 * Sets up the CPA client and sends MT messages
 *
 */
public class CPAMain
{
	/**
	 * Created when the class loads, so getInstance normally returns this object; the MtSender and
	 * SipLogger fields are static and shared by every caller.
	 */
	private static CPAMain cpaMain=new CPAMain();
	private static MtSender messageSender	= null;
	private static SipLogger sipLogger		= null;
	private static Logger logger=Logger.getLogger(CPAMain.class);

	/**
	 * Method for getting instance of the class
	 * @return
	 */
	public static CPAMain getInstance() {
    	if (cpaMain == null)
    		cpaMain = new CPAMain();
    	return cpaMain;
  	}

	/**
	 * Method for initializing the class
	 */
	public void init()
	{
		logger.info("Initializing CPAClient");
		SmsReceiver receiver=new SmsReceiver();

		SubscriptionRequestHandler subscriptionRequestHandler = new SubscriptionRequestHandler();

		logger.info("Setting MoRegister");
		MoRegistrar.getInstance().registerGlobalMoHandler(receiver);

		MtCallbackRegistrar.getInstance().registerGlobalCallbackHandler(subscriptionRequestHandler);

		logger.info("Setting SIPLogger");
		// A missing or non-numeric content provider id makes Integer.valueOf throw, which aborts
		// init before messageSender is set.
		sipLogger = new SipLogger(ConfigurationLoader.getProperty("SIP_USERNAME"), ConfigurationLoader.getProperty("SIP_PASSWORD"), Integer.valueOf(ConfigurationLoader.getProperty("SIP_CONTENT_PROVIDER_ID")));
		logger.info("Setting MessageSender");
		messageSender = new MtSender();
		RequestListener.getInstance();
	}

	/**
	 * Getter for MtSender
	 * @return
	 */
	public MtSender getMessageSender() {
		return messageSender;
	}

	/**
	 * Getter for sipLogger
	 * @return
	 */
	public SipLogger getSipLogger() {
		return sipLogger;
	}
	
	/**
	 * Method for Charging
	 * @param msisdn
	 */
	public void sendMTCharging(String msisdn) {
		try {
			logger.info("sendMTCharging Called");
			HashMap<String, String> callbackParameter = new HashMap<>();
			Date dt = new Date();
			// The request id is the current time in milliseconds, so two calls in the same
			// millisecond share an id.
			long requestId = dt.getTime();
			callbackParameter.put("requestid", String.valueOf(requestId));
			callbackParameter.put("msisdn", msisdn);
			
			int serviceId = Integer.valueOf(ConfigurationLoader.getProperty("SERVICE_ID"));
			String shortCode = ConfigurationLoader.getProperty("SHORTCODE");
			String messageText =  "";
			
			Connection conn = DBConnectionManager.getInstance().getConnection();

			// The row is written before the MT is sent, so a failed send still leaves a
			// charging_request row; any exception is only logged and never reaches the caller.
			DBHelper.getInstance().executeDml("Insert into charging_request (requestId,cellno,send_dt) values (?,?,now()) ", conn, new Object[] {requestId, msisdn}).intValue();
			
			logger.info("sending MT requestid: " + requestId + " msisdn: " + msisdn);
			getMessageSender().sendMt(serviceId, null, messageText  , shortCode , msisdn  , true, 1, callbackParameter );
		} catch ( Exception e ) {
			logger.debug("Exception : ", e);
			e.printStackTrace();
		}
	}
}
